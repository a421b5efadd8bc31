/*
 * Stand-in for the host's OAuth authorization server grants. It issues access tokens for the
 * implicit ("token") and client credentials grants to clients registered in the OAuth
 * configuration store, and keeps them there.
 */
package com.zallador.is.oauth.grant;

import java.util.UUID;

import com.wm.app.b2b.server.ServiceException;
import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.AllowedGrants;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;

public class OAuthGrant {

	private final String grantType;

	private OAuthGrant(String grantType) {
		this.grantType = grantType;
	}

	/**
	 * @param grantValue
	 *            the grant type asked for
	 * @param grantKey
	 *            the pipeline key that must hold that grant type
	 * @throws ServiceException
	 *             when the pipeline names another grant type, or the grant type is not supported
	 */
	public static OAuthGrant getOAuthGrant(String grantValue, String grantKey, IDataMap pipe) throws ServiceException {
		String requested = pipe.getAsNonEmptyString(grantKey);
		if (grantValue == null || !grantValue.equals(requested)) {
			throw new ServiceException("invalid_request: " + grantKey + " is not " + grantValue);
		}
		if (!"token".equals(grantValue) && !"client_credentials".equals(grantValue)) {
			throw new ServiceException("unsupported_grant_type: " + grantValue);
		}
		return new OAuthGrant(grantValue);
	}

	/**
	 * Issues an access token to the client named by client_id (client_credentials also checks
	 * client_secret) and puts access_token, token_type, expires_in and scope into the pipeline.
	 */
	public void getAccessToken(IDataMap pipe) throws ServiceException {
		String clientId = pipe.getAsNonEmptyString("client_id");
		ClientRegistration reg = ConfigStore.getInstance().getClientRegistration(clientId);
		if (reg == null || !reg.isEnabled()) {
			throw new ServiceException("invalid_client: " + clientId);
		}
		AllowedGrants grants = reg.getAllowedGrants();
		boolean clientCredentials = "client_credentials".equals(grantType);
		if (grants != null && !(clientCredentials ? grants.isClientCredentialsAllowed() : grants.isImplicitAllowed())) {
			throw new ServiceException("unauthorized_client: " + grantType);
		}
		if (clientCredentials && (reg.getClientSecret() == null
				|| !reg.getClientSecret().equals(pipe.getAsNonEmptyString("client_secret")))) {
			throw new ServiceException("invalid_client: " + clientId);
		}
		String scope = pipe.getAsNonEmptyString("scope");
		String[] scopes = scope != null ? scope.trim().split("\\s+") : reg.getScopes();

		long now = System.currentTimeMillis();
		Token token = new Token();
		token.setTokenId(UUID.randomUUID().toString());
		token.setClientId(clientId);
		token.setOwnerId(clientCredentials ? clientId : pipe.getAsNonEmptyString("username"));
		token.setGrantType(grantType);
		token.setTokenType("bearer");
		token.setScopes(scopes);

		AccessToken accessToken = new AccessToken();
		accessToken.setAccessTokenId(UUID.randomUUID().toString().replace("-", ""));
		accessToken.setTokenId(token.getTokenId());
		accessToken.setCreatedTime(now);
		long lifetime = reg.getTokenLifetime();
		accessToken.setExpireTime(lifetime > 0 ? now + lifetime * 1000L : -1);
		accessToken.setBaseToken(token);
		token.setAccessTokenId(accessToken.getAccessTokenId());

		ConfigStore.getInstance().storeToken(token.getTokenId(), token);
		ConfigStore.getInstance().storeAccessToken(accessToken.getAccessTokenId(), accessToken);

		pipe.put("access_token", accessToken.getAccessTokenId());
		pipe.put("token_type", "bearer");
		if (lifetime > 0) {
			pipe.put("expires_in", String.valueOf(lifetime));
		}
		if (scopes != null) {
			pipe.put("scope", join(scopes));
		}
	}

	private static String join(String[] values) {
		StringBuilder sb = new StringBuilder();
		for (String v : values) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(v);
		}
		return sb.toString();
	}
}
