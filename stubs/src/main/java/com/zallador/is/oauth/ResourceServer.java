/*
 * Stand-in for the host's OAuth resource server: checks an access token against the OAuth
 * configuration store: the token, its client's registration and the scope that covers the address
 * asked for. A refusal is also recorded as the invocation's OAuth error (code, reason, error).
 */
package com.zallador.is.oauth;

import javax.security.auth.login.LoginException;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IDataFactory;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;

public class ResourceServer {

	private static final ResourceServer INSTANCE = new ResourceServer();

	public static ResourceServer getInstance() {
		return INSTANCE;
	}

	/**
	 * @param uri
	 *            the address asked for; one of the token's scopes must map to it or to an address above it
	 * @return the client id the access token was issued to
	 * @throws LoginException when the token is unknown or expired, its client is no longer registered or
	 *             enabled, or none of its scopes covers the address
	 */
	public static String handleToken(String accessToken, String uri) throws LoginException {
		ConfigStore store = ConfigStore.getInstance();
		AccessToken token = store.getAccessToken(accessToken);
		if (token == null) {
			throw refuse("invalid_token", "the access token is unknown or has expired");
		}
		Token base = token.getBaseToken() != null ? token.getBaseToken() : store.getToken(token.getTokenId());
		ClientRegistration client = base == null ? null : store.getClientRegistration(base.getClientId());
		if (client == null || !client.isEnabled()) {
			throw refuse("invalid_token", "the access token belongs to no registered client");
		}
		if (base.getScopes() != null && uri != null) {
			for (String scopeName : base.getScopes()) {
				Scope scope = store.getScopeMapping(scopeName);
				if (scope != null && scope.getValues() != null) {
					for (String value : scope.getValues()) {
						if (uri.equals(value) || uri.startsWith(value.endsWith("/") ? value : value + "/")) {
							return base.getClientId();
						}
					}
				}
			}
		}
		throw refuse("insufficient_scope", "the access token's scope does not cover " + uri);
	}

	private static LoginException refuse(String error, String reason) {
		InvokeState state = InvokeState.getCurrentState();
		if (state != null) {
			state.setOAuthError(IDataFactory.create(new Object[][] { { "code", error.equals("invalid_token") ? "401" : "403" },
					{ "reason", reason }, { "error", error } }));
		}
		return new LoginException(error + ": " + reason);
	}
}
