package com.zallador.pg.consumers.oauth2;

import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.application.OAuth2AccessToken;
import com.zallador.apigateway.api.model.application.OAuth2Client;
import com.zallador.apigateway.api.model.application.OAuth2ClientConfig;
import com.zallador.apigateway.api.model.application.OAuth2ClientRegistrationOutput;
import com.zallador.apigateway.api.model.application.OAuth2Token;
import com.zallador.apigateway.api.model.application.OAuth2TokenConfig;
import com.zallador.apigateway.api.model.application.OAuth2URIInfoMap;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientRegistrationInput;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.oauth2.Token;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;

import java.util.List;
import java.util.Set;

/**
 * Manages OAuth 2.0 clients, scopes, access tokens, introspection endpoints and dynamic client
 * registrations for the gateway.
 */
public interface IOAuth2Manager {

    String DEFAULT_NAME = "oAuth2Manager";

    /**
     * Returns the client id for the given service.
     */
    String getClientId(String serviceName);

    /**
     * Returns the scope(s) required to access the API.
     */
    List<String> getScopes(String apiName);

    /**
     * Returns the configured Resource Owner in {@link OAuth2TokenConfig}.
     *
     * @param secToken security token node
     *
     * @return String resource owner
     */
    String getResourceOwner(String secToken);

    boolean validateAccessToken(OAuth2AccessToken currentAccessToken);

    void fetchAccessToken(Object regBody);

    void createOrUpdateScope(String scopeName, String description, String[] scopeValues);

    void cleanScope(String scopeName);

    Set<String> getScopeValues(String scopeName);

    /**
     * Unlike the overload taking an OAuth2ClientRegistrationInput, this variant declares a checked
     * Exception, so callers must catch or propagate it.
     */
    OAuth2Client createOAuth2Client(OAuth2ClientConfig clientConfig, OAuth2TokenConfig tokenConfig , OAuth2Token oAuth2Token) throws Exception;

    OAuth2ClientRegistrationOutput createOAuth2Client(OAuth2ClientRegistrationInput oAuth2ClientRegnInput);

    String getApplicableScopes(String token);

    List<String> getAllScopes();

    void removeClientRegistration(OAuth2Token token) throws Exception;

    /**
     * The fully qualified name is the same imported OAuth2Token type that removeClientRegistration
     * takes.
     */
    void updateClientRegistration(com.zallador.apigateway.api.model.application.OAuth2Token token) throws Exception;

    void removeAccessTokens(OAuth2Token token, List<String> clientIds);

    OAuth2URIInfoMap getOAuth2URIInfoMap();

    /**
     * Verifies the OAuth 2.0 settings.
     *
     * @param oAuth2Alias the alias of the OAuth 2.0 configuration in the gateway.
     * @return The result of the verification process.
     */
    default VerificationResult verifyOAuth2Settings(final String oAuth2Alias) {
        // By default no check is performed. The caller gets a newly constructed result unless an
        // implementation overrides this.
        return new VerificationResult();
    }

    /**
     * Creates an introspection endpoint in the authorization server using the information given in the alias.
     */
    void createIntrospectionEndpoint(AuthServerAlias alias) throws Exception;

    /**
     * Removes the introspection endpoint in the authorization server.
     * @param aliasKey the alias key.
     */
    void removeIntrospectionEndpoint(final String aliasKey) throws Exception;

    /**
     * Dynamic client registration create Api
     *
     * @return the client registration
     */
    ClientRegistration create(final DynamicClientRegistrationConfig dynamicClientRegistrationConfig) throws  Exception;

    /**
     * Dynamic client registration update Api
     *
     * @return the client registration
     */
    ClientRegistration update(final DynamicClientRegistrationConfig dynamicClientRegistrationConfig, final String clientId) throws Exception;

    /**
     *  Dynamic Client Registration GET Api
     *
     * @return the client registration
     */
    ClientRegistration getClientRegistration(final DynamicClientRegistrationConfig dynamicClientRegistrationConfig, final String clientId) throws Exception;

    /**
     * Dynamic client registration delete Api
     */
    void delete(final DynamicClientRegistrationConfig dynamicClientRegistrationConfig, final String clientId) throws Exception;

    /**
     * Lists all access tokens.
     *
     * @return all the OAuth 2.0 access tokens.
     */
    List<Token> listAllAccessTokens();

    /**
     * The default ignores the configuration, so a later getOAuthSetting still returns null unless
     * both methods are overridden.
     */
    default void setOAuthSetting(AuthServerAlias.TokenGeneratorConfig tokenGeneratorConfig) { }

    default AuthServerAlias.TokenGeneratorConfig getOAuthSetting() {
        // Callers must handle null, because that is all the default ever returns.
        return null;
    }


}
