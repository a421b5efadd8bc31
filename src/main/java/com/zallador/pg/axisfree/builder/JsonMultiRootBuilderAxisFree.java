package com.zallador.pg.axisfree.builder;

import java.util.HashMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONTokener;
import org.codehaus.jettison.mapped.MappedXMLInputFactory;

/**
 * This extends the parsing capability to be able to parse multi root JSON data. It just digs in a level even further to
 * get all the children.
 * 
 * 
 */
public class JsonMultiRootBuilderAxisFree extends AbstractJsonAxisFreeMultiRootBuilder {
	@Override
	protected XMLStreamReader getJSONReader(String payload) throws JSONException, XMLStreamException {
		// Additional namespace mappings
		final HashMap<String, String> xmlToJSNNamespaceMap = new HashMap<String, String>();
		// The empty XML namespace is mapped to an empty JSON prefix. This way unprefixed keys,
		// including fakeroot and fakenode, become elements with no namespace.
		xmlToJSNNamespaceMap.put("", "");// Default blank namespace

		// Create the Jettison JSON Reader which has an XMLStreamReader implementation
		final MappedXMLInputFactory inputFactory = new MappedXMLInputFactory(xmlToJSNNamespaceMap);
		// A fresh factory is built for every payload, so no reader state carries over between
		// messages.
		return inputFactory.createXMLStreamReader(new JSONTokener(payload));
	}
}
