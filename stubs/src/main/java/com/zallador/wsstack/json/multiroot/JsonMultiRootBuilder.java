/*
 * Stand-in for the host web-services stack's builder for JSON whose top level holds several
 * members (mapped convention). The JSON parsing is handed to Axis2's JSONOMBuilder (axis2-json).
 */
package com.zallador.wsstack.json.multiroot;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.json.JSONOMBuilder;
import org.apache.commons.io.IOUtils;

/**
 * Builds a SOAP envelope from JSON with any number of top-level members. The payload is parsed
 * as {"fakenode": payload}. While the service parameter "wrapJsonPayload" is not "false", the
 * fakenode element is the one body child and holds every top-level member; otherwise each
 * member becomes a body child of its own.
 */
public class JsonMultiRootBuilder implements Builder {

	/** Name of the element that holds the top-level members. */
	static final String WRAPPER = "fakenode";

	public OMElement processDocument(InputStream inputStream, String contentType, MessageContext messageContext)
			throws AxisFault {
		String charSetEncoding = (String) messageContext.getProperty(MessageContext.CHARACTER_SET_ENCODING);
		if (charSetEncoding == null || charSetEncoding.trim().length() == 0) {
			charSetEncoding = "UTF-8";
		}
		String json;
		byte[] wrapped;
		try {
			json = inputStream == null ? "" : IOUtils.toString(inputStream, charSetEncoding).trim();
			wrapped = ("{\"" + WRAPPER + "\":" + (json.length() == 0 ? "\"\"" : json) + "}").getBytes(charSetEncoding);
		} catch (UnsupportedEncodingException e) {
			throw AxisFault.makeFault(e);
		} catch (IOException e) {
			throw AxisFault.makeFault(e);
		}
		OMElement payload = getDelegate().processDocument(new ByteArrayInputStream(wrapped), contentType,
				messageContext);
		SOAPEnvelope envelope = OMAbstractFactory.getSOAP11Factory().getDefaultEnvelope();
		if (isWrapped(messageContext)) {
			envelope.getBody().addChild(payload);
		} else {
			Iterator<?> children = payload.getChildElements();
			while (children.hasNext()) {
				OMElement child = (OMElement) children.next();
				children.remove();
				envelope.getBody().addChild(child);
			}
		}
		return envelope;
	}

	/**
	 * @return the Axis2 builder that parses the wrapped JSON
	 */
	protected Builder getDelegate() {
		return new JSONOMBuilder();
	}

	/**
	 * Wrapping is on unless the service's "wrapJsonPayload" parameter is "false".
	 */
	static boolean isWrapped(MessageContext messageContext) {
		AxisService axisService = messageContext.getAxisService();
		Object wrap = axisService == null ? null : axisService.getParameterValue("wrapJsonPayload");
		return !"false".equals(wrap);
	}
}
