/*
 * Stand-in for the host web-services stack's JSON helper: reads the JSON text of a message.
 */
package com.zallador.wsstack.json;

import java.io.IOException;
import java.io.InputStream;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.commons.io.IOUtils;

public final class JsonUtils {

	private JsonUtils() {
	}

	/**
	 * Reads the whole stream as text in the given encoding (UTF-8 when none is given). A missing
	 * stream gives an empty string.
	 */
	public static String getJSONContent(InputStream inputStream, MessageContext messageContext, String charSetEncoding)
			throws AxisFault {
		if (inputStream == null) {
			return "";
		}
		try {
			return IOUtils.toString(inputStream, charSetEncoding == null ? "UTF-8" : charSetEncoding);
		} catch (IOException e) {
			throw AxisFault.makeFault(e);
		}
	}
}
