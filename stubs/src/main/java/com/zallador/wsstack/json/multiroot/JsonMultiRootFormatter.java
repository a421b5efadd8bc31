/*
 * Stand-in for the host web-services stack's formatter for JSON whose top level holds several
 * members (mapped convention). The XML to JSON writing is handed to Axis2's JSONMessageFormatter
 * (axis2-json) and Jettison.
 */
package com.zallador.wsstack.json.multiroot;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.json.JSONMessageFormatter;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Writes the body's child elements as the members of one JSON object. While the service
 * parameter "wrapJsonPayload" is not "false", a single "fakenode" body child (as built by
 * {@link JsonMultiRootBuilder}) stands for its children.
 */
public class JsonMultiRootFormatter extends JSONMessageFormatter {

	@Override
	public byte[] getBytes(MessageContext messageContext, OMOutputFormat format) throws AxisFault {
		try {
			return toJSON(messageContext).getBytes(getCharSet(format));
		} catch (UnsupportedEncodingException e) {
			throw AxisFault.makeFault(e);
		}
	}

	@Override
	public void writeTo(MessageContext messageContext, OMOutputFormat format, OutputStream out, boolean preserve)
			throws AxisFault {
		try {
			out.write(getBytes(messageContext, format));
		} catch (IOException e) {
			throw AxisFault.makeFault(e);
		}
	}

	/**
	 * Copies the members into a wrapper element, writes it with the JSON stream writer and takes
	 * the wrapper's value from the result.
	 */
	private String toJSON(MessageContext messageContext) throws AxisFault {
		SOAPBody body = messageContext.getEnvelope() == null ? null : messageContext.getEnvelope().getBody();
		OMElement first = body == null ? null : body.getFirstElement();
		if (first == null) {
			return "{}";
		}
		Iterator<?> members = body.getChildElements();
		if (JsonMultiRootBuilder.isWrapped(messageContext) && JsonMultiRootBuilder.WRAPPER.equals(first.getLocalName())
				&& first.getNextOMSibling() == null) {
			members = first.getChildElements();
		}
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMElement wrapper = factory.createOMElement(JsonMultiRootBuilder.WRAPPER, null);
		while (members.hasNext()) {
			wrapper.addChild(((OMElement) members.next()).cloneOMElement());
		}
		StringWriter text = new StringWriter();
		try {
			XMLStreamWriter writer = getJSONWriter(text);
			writer.writeStartDocument();
			wrapper.serialize(writer);
			writer.writeEndDocument();
			writer.flush();
			Object value = new JSONObject(text.toString()).opt(JsonMultiRootBuilder.WRAPPER);
			if (value instanceof JSONObject || value instanceof JSONArray) {
				return value.toString();
			}
			return value == null ? "{}" : JSONObject.quote(value.toString());
		} catch (XMLStreamException e) {
			throw AxisFault.makeFault(e);
		} catch (JSONException e) {
			throw AxisFault.makeFault(e);
		}
	}

	private static String getCharSet(OMOutputFormat format) {
		String charSet = format == null ? null : format.getCharSetEncoding();
		return charSet == null ? "UTF-8" : charSet;
	}
}
