package com.zallador.pg.rest2soap.contentTypes.json;

/**
 * The namespace of an XML element, as a prefix and URI, kept for the conversion between JSON (which
 * has no namespaces) and the SOAP message of an operation.
 */
public class XMLNamespaces {

	private final String prefix;

	private final String uri;

	public XMLNamespaces(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = uri;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getUri() {
		return uri;
	}

	@Override
	public String toString() {
		return prefix + "=" + uri;
	}
}
