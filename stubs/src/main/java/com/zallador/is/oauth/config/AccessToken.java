/*
 * Stand-in for the host OAuth store's access token record: the token value, the token it belongs to and its lifetime (epoch ms; an expire time of -1 never expires).
 */
package com.zallador.is.oauth.config;

public class AccessToken {

	private String accessTokenId;
	private String tokenId;
	private long createdTime;
	private long expireTime;
	private Token baseToken;
	private boolean update;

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

	public Token getBaseToken() {
		return baseToken;
	}

	public void setBaseToken(Token baseToken) {
		this.baseToken = baseToken;
	}

	/**
	 * Marks the record as one read back from the store (stored again as an update).
	 */
	public void setUpdate(boolean update) {
		this.update = update;
	}
}
