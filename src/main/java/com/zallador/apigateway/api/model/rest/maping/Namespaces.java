package com.zallador.apigateway.api.model.rest.maping;

/**
 * A namespace prefix and URI used by an XPath.
 */
public class Namespaces {

	private String prefix;
	private String uri;

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
}
