// Stands in for the host server's com.wm.lang.websvc.WSDServiceName: the parts of a web service request URL.
package com.wm.lang.websvc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Splits a web service URL "/ws/&lt;descriptor&gt;[/...][?wsdl|?xsd=...]" into the descriptor's namespace name and
 * the query parameters.
 */
public class WSDServiceName {

	private final String wsdNSName;

	private final String query;

	public WSDServiceName(String uri) {
		String text = uri == null ? "" : uri;
		int q = text.indexOf('?');
		query = q < 0 ? "" : text.substring(q + 1);
		String path = q < 0 ? text : text.substring(0, q);
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		int slash = path.indexOf('/');
		path = slash < 0 ? "" : path.substring(slash + 1);
		slash = path.indexOf('/');
		wsdNSName = slash < 0 ? path : path.substring(0, slash);
	}

	public String getWsdNSName() {
		return wsdNSName;
	}

	/**
	 * Returns the parameter's value, or null when it is absent or has no value ("?wsdl" asks for the service's own WSDL).
	 */
	public String getParameter(String name) {
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			if (key.equalsIgnoreCase(name)) {
				try {
					return eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return pair.substring(eq + 1);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the location of the imported document asked for ("xsd", else a non-empty "wsdl"), or null.
	 */
	public String getWSDLImportLocation() {
		String xsd = getParameter("xsd");
		if (xsd != null && xsd.length() > 0) {
			return xsd;
		}
		String wsdl = getParameter("wsdl");
		return wsdl == null || wsdl.length() == 0 ? null : wsdl;
	}
}
