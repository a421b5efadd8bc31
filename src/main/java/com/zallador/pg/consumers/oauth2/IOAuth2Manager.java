package com.zallador.pg.consumers.oauth2;

import com.zallador.apigateway.api.model.application.OAuth2AccessToken;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientRegistrationInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientRegistrationOutput;

public interface IOAuth2Manager {

	public static final String DEFAULT_NAME = "oAuth2Manager";

	public abstract String getClientID(String serviceName);

	public abstract boolean validateAccessToken(String accessTokenId, String uri) throws PolicyViolationException;

	public abstract boolean isAccessTokenPresent(String endpointURI);

	public abstract void createScope(String scopeName, String[] arrayOfScopes) throws PGException;

	public abstract OAuth2ClientRegistrationOutput createOAuth2Client(OAuth2ClientRegistrationInput clientInput)
			throws PGException;

	public abstract String getApplicableScopes(String accessTokenId);

	public abstract void fetchAccessToken(Object cachedClientId);

	public abstract void removeClientRegistration(String clientId) throws Exception;

	public abstract void removeScopeMapping(String scopeName);

	/**
	 * Validates the token of the given access token for its request URI.
	 */
	public default boolean validateAccessToken(OAuth2AccessToken accessToken) {
		return validateAccessToken(accessToken.getAccessToken(), accessToken.getRequestUri());
	}

	/**
	 * Returns the client id that the given access token was issued to.
	 */
	public default String getClientId(String accessToken) {
		return getClientID(accessToken);
	}

	/**
	 * Returns the resource owner of the given access token. Implementations that do not override
	 * this cannot tell it and throw UnsupportedOperationException.
	 */
	public default String getResourceOwner(String accessToken) {
		throw new UnsupportedOperationException("getResourceOwner");
	}

	/**
	 * Returns the introspection response of the given access token. Implementations that do not
	 * override this cannot introspect and throw UnsupportedOperationException.
	 */
	public default ClaimsSet getIntrospectionResponse(String accessToken) {
		throw new UnsupportedOperationException("getIntrospectionResponse");
	}

	/**
	 * Removes the client registration of the given client id from the given auth server. This
	 * manager serves the local auth server alone, so the alias is not needed.
	 */
	public default void removeClientRegistration(String clientId, String authServerAlias) throws Exception {
		removeClientRegistration(clientId);
	}

	/**
	 * Registers a client at the auth server (dynamic client registration). Implementations that do
	 * not override this do not support it and throw UnsupportedOperationException.
	 */
	public default ClientRegistration create(DynamicClientRegistrationConfig registrationConfig, String uniqueName) throws Exception {
		throw new UnsupportedOperationException("create");
	}

	/**
	 * Updates a client registered at the auth server (dynamic client registration).
	 * Implementations that do not override this throw UnsupportedOperationException.
	 */
	public default ClientRegistration update(DynamicClientRegistrationConfig registrationConfig, String clientId, String application) throws Exception {
		throw new UnsupportedOperationException("update");
	}

	/**
	 * Reads a client registered at the auth server (dynamic client registration).
	 * Implementations that do not override this throw UnsupportedOperationException.
	 */
	public default ClientRegistration getClientRegistration(DynamicClientRegistrationConfig registrationConfig, String clientId, String appName) throws Exception {
		throw new UnsupportedOperationException("getClientRegistration");
	}

	/**
	 * Deletes a client registered at the auth server (dynamic client registration).
	 * Implementations that do not override this throw UnsupportedOperationException.
	 */
	public default void delete(DynamicClientRegistrationConfig registrationConfig, String clientId, String appName) throws Exception {
		throw new UnsupportedOperationException("delete");
	}

	/**
	 * The values of the scope mapping stored under the name.
	 */
	public java.util.Set<String> getScopeValues(String scopeName);

}
