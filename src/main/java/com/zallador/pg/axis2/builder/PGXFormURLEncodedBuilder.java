package com.zallador.pg.axis2.builder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.XFormURLEncodedBuilder;
import org.apache.axis2.util.MultipleEntryHashMap;
import org.apache.commons.io.IOUtils;

/**
 * Builder for application/x-www-form-urlencoded requests on the SOAP stack. It builds the message
 * as the Axis2 builder does, but reads the whole body, not only its first line, and decodes names
 * and values as form data in the request's character set ("+" stands for a blank).
 */
public class PGXFormURLEncodedBuilder extends XFormURLEncodedBuilder {

	@Override
	protected void extractParametersFromRequest(MultipleEntryHashMap parameterMap, String query,
			String queryParamSeparator, String charsetEncoding, InputStream inputStream) throws AxisFault {
		String charset = (charsetEncoding == null || charsetEncoding.isEmpty()) ? "UTF-8" : charsetEncoding;
		String separator = (queryParamSeparator == null || queryParamSeparator.isEmpty()) ? "&"
				: queryParamSeparator;
		try {
			addParameters(parameterMap, query, separator, charset);
			if (inputStream != null) {
				addParameters(parameterMap, IOUtils.toString(inputStream, charset), "&", charset);
			}
		} catch (IOException e) {
			throw AxisFault.makeFault(e);
		}
	}

	private static void addParameters(MultipleEntryHashMap parameterMap, String encoded, String separator,
			String charset) throws UnsupportedEncodingException {
		if (encoded == null || encoded.trim().isEmpty()) {
			return;
		}
		for (String pair : encoded.trim().split(java.util.regex.Pattern.quote(separator))) {
			if (pair.isEmpty()) {
				continue;
			}
			int index = pair.indexOf('=');
			String name = URLDecoder.decode(index == -1 ? pair : pair.substring(0, index), charset);
			String value = index == -1 ? "" : URLDecoder.decode(pair.substring(index + 1), charset);
			parameterMap.put(name, value);
		}
	}
}
