package com.zallador.apigateway.api.model;

/**
 * An endpoint address of an API. Endpoints are cloned when a list of them is copied.
 */
public class Endpoint implements Cloneable {

	private String uri;

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public Endpoint clone() throws CloneNotSupportedException {
		return (Endpoint) super.clone();
	}
}
