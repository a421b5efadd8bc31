/*
 * Stand-in for the host web-services stack's JsonBuilder. It hands the work to Axis2's JSONOMBuilder
 * (axis2-json).
 */
package com.zallador.wsstack.json;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.json.JSONOMBuilder;
import org.apache.commons.io.IOUtils;

/**
 * Builds the JSON (mapped convention) payload with Axis2's JSONOMBuilder, and keeps the JSON text on the message
 * context under {@link #JSON_STRING}, where the gateway reads it (REST to SOAP conversion).
 */
public class JsonBuilder extends JSONOMBuilder {

	/** The message context property that holds the JSON text of the message. */
	public static final String JSON_STRING = "jsonString";

	@Override
	public OMElement processDocument(InputStream inputStream, String contentType, MessageContext messageContext)
			throws AxisFault {
		String charSetEncoding = (String) messageContext.getProperty(MessageContext.CHARACTER_SET_ENCODING);
		if (charSetEncoding == null || charSetEncoding.trim().length() == 0) {
			charSetEncoding = "UTF-8";
		}
		try {
			String json = inputStream == null ? "" : IOUtils.toString(inputStream, charSetEncoding);
			messageContext.setProperty(JSON_STRING, json);
			return super.processDocument(new ByteArrayInputStream(json.getBytes(charSetEncoding)), contentType,
					messageContext);
		} catch (IOException e) {
			throw AxisFault.makeFault(e);
		}
	}
}
