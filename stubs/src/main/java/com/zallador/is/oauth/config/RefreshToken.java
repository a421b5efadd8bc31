/*
 * Stand-in for the host OAuth store's refresh token record.
 */
package com.zallador.is.oauth.config;

public class RefreshToken {

	private String refreshTokenId;
	private String tokenId;
	private long createdTime;
	private long lastRefreshedTime;
	private int remainingRefreshes;
	private boolean update;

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

	/**
	 * Marks the record as one read back from the store (stored again as an update).
	 */
	public void setUpdate(boolean update) {
		this.update = update;
	}
}
