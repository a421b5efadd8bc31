package com.zallador.apigateway.api.model.rest.openapi;

/**
 * A server a REST API is reached at.
 */
public class Server {

	private String url;
	private String description;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
