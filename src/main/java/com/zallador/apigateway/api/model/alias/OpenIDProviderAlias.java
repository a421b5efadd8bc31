package com.zallador.apigateway.api.model.alias;

/**
 * An alias for an OpenID provider: its issuer and the client the gateway is registered as.
 */
public class OpenIDProviderAlias extends Alias {

	private String issuer;
	private String clientId;

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
}
