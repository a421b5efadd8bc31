package com.zallador.apigateway.api.model.application;

/**
 * An OAuth2 access token presented to the gateway, with the URI it was presented for and the client.
 */
public class OAuth2AccessToken {

	private String accessToken;
	private String requestUri;
	private String clientId;

	public OAuth2AccessToken() {
	}

	public OAuth2AccessToken(String accessToken, String requestUri, String clientId) {
		this.accessToken = accessToken;
		this.requestUri = requestUri;
		this.clientId = clientId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRequestUri() {
		return requestUri;
	}

	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
}
