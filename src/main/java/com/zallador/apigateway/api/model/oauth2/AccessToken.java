/*
 * Holds one access token's id, a separate tokenId, and its creation and expiry times. The times
 * are plain longs with no unit fixed here and no check that expiry comes after creation.
 */
package com.zallador.apigateway.api.model.oauth2;

/**
 * An access token issued by the local authorization server.
 */
public class AccessToken {

	private String accessTokenId;
	private String tokenId;
	private long createdTime;
	private long expireTime;

	public String getAccessTokenId() {
		return accessTokenId;
	}

	public void setAccessTokenId(String accessTokenId) {
		this.accessTokenId = accessTokenId;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(long expireTime) {
		this.expireTime = expireTime;
	}
}
