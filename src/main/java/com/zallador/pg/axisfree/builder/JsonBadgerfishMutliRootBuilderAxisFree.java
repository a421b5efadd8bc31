package com.zallador.pg.axisfree.builder;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.codehaus.jettison.badgerfish.BadgerFishXMLInputFactory;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONTokener;

/**
 * This extends the parsing capability to be able to parse multi root JSON data. It just digs in a level even further to
 * get all the children.
 * 
 */
public class JsonBadgerfishMutliRootBuilderAxisFree extends AbstractJsonAxisFreeMultiRootBuilder {
	@Override
	protected XMLStreamReader getJSONReader(String payload) throws JSONException, XMLStreamException {
		// Create the Jettison JSON Reader which has an XMLStreamReader implementation
		final BadgerFishXMLInputFactory inputFactory = new BadgerFishXMLInputFactory();
		// Badgerfish maps keys to elements, "@"-prefixed keys to attributes and "$" to text
		// content. The fakeroot and fakenode keys are plain keys, so they become elements.
		return inputFactory.createXMLStreamReader(new JSONTokener(payload));
	}
}
