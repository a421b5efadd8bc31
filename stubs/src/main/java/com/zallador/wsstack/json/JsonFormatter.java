/*
 * Stand-in for the host web-services stack's JsonFormatter. It hands the work to Axis2's JSONMessageFormatter
 * (axis2-json).
 */
package com.zallador.wsstack.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.json.JSONMessageFormatter;

/**
 * Writes the JSON text the gateway put on the message context ({@link JsonBuilder#JSON_STRING}); without one,
 * writes the payload as JSON (mapped convention) with Axis2's JSONMessageFormatter.
 */
public class JsonFormatter extends JSONMessageFormatter {

	@Override
	public byte[] getBytes(MessageContext messageContext, OMOutputFormat format) throws AxisFault {
		Object json = messageContext.getProperty(JsonBuilder.JSON_STRING);
		if (!(json instanceof String)) {
			return super.getBytes(messageContext, format);
		}
		try {
			return ((String) json).getBytes(format == null || format.getCharSetEncoding() == null ? "UTF-8"
					: format.getCharSetEncoding());
		} catch (UnsupportedEncodingException e) {
			throw AxisFault.makeFault(e);
		}
	}

	@Override
	public void writeTo(MessageContext messageContext, OMOutputFormat format, OutputStream out, boolean preserve)
			throws AxisFault {
		if (!(messageContext.getProperty(JsonBuilder.JSON_STRING) instanceof String)) {
			super.writeTo(messageContext, format, out, preserve);
			return;
		}
		try {
			out.write(getBytes(messageContext, format));
		} catch (IOException e) {
			throw AxisFault.makeFault(e);
		}
	}

	/**
	 * The JSON stream writer, its document started (Jettison's writer needs the start before the first element).
	 */
	@Override
	protected XMLStreamWriter getJSONWriter(Writer writer) {
		XMLStreamWriter jsonWriter = super.getJSONWriter(writer);
		try {
			jsonWriter.writeStartDocument();
		} catch (XMLStreamException e) {
			throw new IllegalStateException(e);
		}
		return jsonWriter;
	}
}
