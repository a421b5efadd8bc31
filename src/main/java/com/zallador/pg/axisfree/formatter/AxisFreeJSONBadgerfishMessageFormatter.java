/*
 * Supplies the Badgerfish JSON writer and, for Badgerfish data sources, the already complete JSON
 * string, so the base formatter can emit that string directly instead of serializing the element
 * again.
 */
package com.zallador.pg.axisfree.formatter;

import java.io.Writer;

import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMDataSource;
import org.apache.axis2.json.JSONBadgerfishDataSource;
import org.codehaus.jettison.badgerfish.BadgerFishXMLStreamWriter;

public class AxisFreeJSONBadgerfishMessageFormatter extends AbstractAxisFreeJSONMessageFormatter {

	@Override
	protected XMLStreamWriter getJSONWriter(Writer writer) {
		return new BadgerFishXMLStreamWriter(writer);
	}

	@Override
	protected String getStringToWrite(OMDataSource dataSource) {
		if (dataSource instanceof JSONBadgerfishDataSource) {
			return ((JSONBadgerfishDataSource) dataSource).getCompleteJOSNString();
		}
		return null;
	}

}
