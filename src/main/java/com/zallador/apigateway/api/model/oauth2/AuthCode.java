/*
 * Holds one authorization code and the details it was issued with: client, scope, redirect URI,
 * owner, grant type, state, and the PKCE challenge with its method. As a gateway entity, its id is
 * the code itself.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zallador.apigateway.api.model.GatewayEntity;

/**
 * An authorization code issued by the local authorization server.
 */
public class AuthCode implements GatewayEntity {

	private String authCode;
	private String clientId;
	private String scope;
	private String redirectUri;
	private String owner;
	private String grantType;
	private String state;
	/**
	 * codeChallenge and codeChallengeMethod are stored as given; this class does no hashing and no
	 * comparison against a verifier.
	 */
	private String codeChallenge;
	private String codeChallengeMethod;

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getGrantType() {
		return grantType;
	}

	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCodeChallenge() {
		return codeChallenge;
	}

	public void setCodeChallenge(String codeChallenge) {
		this.codeChallenge = codeChallenge;
	}

	public String getCodeChallengeMethod() {
		return codeChallengeMethod;
	}

	public void setCodeChallengeMethod(String codeChallengeMethod) {
		this.codeChallengeMethod = codeChallengeMethod;
	}

	/**
	 * Returns the code string as the entity id, so two AuthCode objects with the same code share
	 * an id. JsonIgnore stops Jackson from adding an entityId property when it writes the object.
	 */
	@JsonIgnore
	@Override
	public String getEntityId() {
		return authCode;
	}
}
