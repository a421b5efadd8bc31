/*
 * Mutable record of one refresh token: its own id, the id of the token it is tied to, its creation
 * and last-refresh times held as long values, and a count of refreshes left. No field is checked,
 * so a new instance holds nulls and zeros until its setters are called.
 */
package com.zallador.apigateway.api.model.oauth2;

/**
 * A refresh token issued by the local authorization server.
 */
public class RefreshToken {

	private String refreshTokenId;
	private String tokenId;
	private long createdTime;
	private long lastRefreshedTime;
	/**
	 * Nothing here stops this count from reaching zero or going below it; any limit must be
	 * enforced by the caller.
	 */
	private int remainingRefreshes;

	public String getRefreshTokenId() {
		return refreshTokenId;
	}

	public void setRefreshTokenId(String refreshTokenId) {
		this.refreshTokenId = refreshTokenId;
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

	public long getLastRefreshedTime() {
		return lastRefreshedTime;
	}

	public void setLastRefreshedTime(long lastRefreshedTime) {
		this.lastRefreshedTime = lastRefreshedTime;
	}

	public int getRemainingRefreshes() {
		return remainingRefreshes;
	}

	public void setRemainingRefreshes(int remainingRefreshes) {
		this.remainingRefreshes = remainingRefreshes;
	}
}
