/*
 * Stand-in for the host web-services stack's formatter for Badgerfish JSON whose top level holds
 * several members. The XML to JSON writing is handed to Jettison's Badgerfish writer.
 */
package com.zallador.wsstack.json.multiroot;

import java.io.Writer;

import javax.xml.stream.XMLStreamWriter;

import org.codehaus.jettison.badgerfish.BadgerFishXMLStreamWriter;

/**
 * Badgerfish form of {@link JsonMultiRootFormatter}.
 */
public class JsonMultiRootBadgerfishFormatter extends JsonMultiRootFormatter {

	@Override
	protected XMLStreamWriter getJSONWriter(Writer writer) {
		return new BadgerFishXMLStreamWriter(writer);
	}
}
