/*
 * Stand-in for the host's OAuth resource server: checks an access token against the OAuth
 * configuration store.
 */
package com.zallador.is.oauth;

import javax.security.auth.login.LoginException;

import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.Token;

public class ResourceServer {

	private static final ResourceServer INSTANCE = new ResourceServer();

	public static ResourceServer getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the client id the access token was issued to
	 * @throws LoginException when the token is unknown, expired or belongs to no client
	 */
	public static String handleToken(String accessToken, String uri) throws LoginException {
		AccessToken token = ConfigStore.getInstance().getAccessToken(accessToken);
		if (token == null) {
			throw new LoginException("invalid_token: the access token is unknown or has expired");
		}
		Token base = token.getBaseToken() != null ? token.getBaseToken() : ConfigStore.getInstance().getToken(token.getTokenId());
		if (base == null || base.getClientId() == null) {
			throw new LoginException("invalid_token: the access token belongs to no client");
		}
		return base.getClientId();
	}
}
