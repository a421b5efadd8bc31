/*
 * Groups one issued token with its details: the client and owner it was issued to, its grant type,
 * the authorization code it came from, its type and scopes, and the access and refresh tokens it
 * holds. As a gateway entity, its id is tokenId.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zallador.apigateway.api.model.GatewayEntity;

/**
 * A token issued by the local authorization server with its access and refresh tokens.
 */
public class MaterializedToken implements GatewayEntity {

	private String tokenId;
	private String clientId;
	private String ownerId;
	private String grantType;
	private String authCode;
	private String tokenType;
	/**
	 * The scopes array is stored by reference; its accessors are gettScopes and settScopes,
	 * spelled from the field name as it stands.
	 */
	private String[] tScopes;
	/**
	 * Nothing here copies tokenId into the access token or checks that the access token's tokenId
	 * matches it.
	 */
	private AccessToken accessToken;
	private RefreshToken refreshToken;

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getGrantType() {
		return grantType;
	}

	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public RefreshToken getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(RefreshToken refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String[] gettScopes() {
		return tScopes;
	}

	public void settScopes(String[] tScopes) {
		this.tScopes = tScopes;
	}

	/**
	 * JsonIgnore keeps entityId out of the written JSON, since it only repeats tokenId.
	 */
	@JsonIgnore
	@Override
	public String getEntityId() {
		return tokenId;
	}
}
