package com.zallador.pg.axisfree.builder;

import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.ServiceFinderMatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.builder.BuilderUtil;
import org.apache.commons.io.IOUtils;
import org.apache.synapse.MessageContext;

/**
 * Axis-free builder for application/x-www-form-urlencoded requests. The parameters of the request
 * URL's query and then those of the body become child elements of one root element, in their
 * order, with their values decoded: "a=1&b=x+y" gives &lt;xformValues&gt;&lt;a&gt;1&lt;/a&gt;&lt;b&gt;x
 * y&lt;/b&gt;&lt;/xformValues&gt;. The formatters leave out again the fields that stand in the
 * query.
 */
public class PGAxisFreeXFormURLEncodedBuilder implements AxisFreeBuilder {

	/** Local name of the root element that holds the parameters. */
	public static final String ROOT_ELEMENT = "xformValues";

	/**
	 * @return the root element, or null when the body cannot be read or no parameter is present
	 */
	@Override
	public OMElement processDocument(InputStream inputStream, String contentType, MessageContext messageContext) {
		String charset = contentType == null ? null : BuilderUtil.getCharSetEncoding(contentType);
		if (charset == null || charset.isEmpty()) {
			charset = "UTF-8";
		}
		OMFactory factory = OMAbstractFactory.getOMFactory();
		OMElement root = factory.createOMElement(ROOT_ELEMENT, null);
		try {
			Object urlParts = messageContext == null ? null
					: messageContext.getProperty(RestMessageContext.CLIENT_REQUEST_URL_PARTS);
			if (urlParts instanceof ServiceFinderMatch) {
				String query = ((ServiceFinderMatch) urlParts).getQueryOption();
				if (query != null && query.startsWith("?")) {
					query = query.substring(1);
				}
				addParameters(factory, root, query, charset);
			}
			if (inputStream != null) {
				addParameters(factory, root, IOUtils.toString(inputStream, charset), charset);
			}
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
		return root.getFirstElement() == null ? null : root;
	}

	private static void addParameters(OMFactory factory, OMElement root, String encoded, String charset)
			throws UnsupportedEncodingException {
		if (encoded == null || encoded.trim().isEmpty()) {
			return;
		}
		for (String pair : encoded.trim().split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int index = pair.indexOf('=');
			String name = URLDecoder.decode(index == -1 ? pair : pair.substring(0, index), charset);
			String value = index == -1 ? "" : URLDecoder.decode(pair.substring(index + 1), charset);
			if (isElementName(name)) {
				OMElement element = factory.createOMElement(name, null, root);
				element.setText(value);
			}
		}
	}

	private static boolean isElementName(String name) {
		if (name.isEmpty() || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_')) {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')) {
				return false;
			}
		}
		return true;
	}
}
