/*
 * Stand-in for the host OAuth store's cache loader contract: loads stored OAuth data into the
 * store's caches.
 */
package com.zallador.is.oauth.cache;

public interface OAuthCacheLoader {

	void loadCaches() throws Exception;

	void loadClientRegistrations() throws Exception;

	void loadScopeData() throws Exception;

	void loadTokens() throws Exception;

	void loadAccessTokens() throws Exception;

	void loadRefreshTokens() throws Exception;

	void loadAccessToken(String accessTokenId) throws Exception;

	void loadRefreshToken(String refreshTokenId) throws Exception;
}
