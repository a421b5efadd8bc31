package com.zallador.apigateway.api.model.rest.openapi;

/**
 * A server a REST API is reached at.
 */
public class Server {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
