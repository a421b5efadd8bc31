package com.zallador.pg.consumers.oauth2;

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

}
