/*
 * Declares the operations a gateway component supplies to manage OAuth2 state: looking up client
 * ids, resource owners and introspection claims by alias, validating and fetching access tokens,
 * creating, updating, reading and deleting client registrations, and maintaining scopes and
 * introspection endpoints. Most methods are abstract. Three have defaults, so an implementation
 * can leave out settings verification, token generator settings and client id user removal.
 */
package com.zallador.pg.consumers.oauth2;

import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.application.OAuth2AccessToken;
import com.zallador.apigateway.api.model.application.OAuth2ClientRegistrationOutput;
import com.zallador.apigateway.api.model.application.OAuth2Token;
import com.zallador.apigateway.api.model.application.OAuth2URIInfoMap;
import com.zallador.apigateway.api.model.deployment.oauth2.OAuth2ClientRegistrationInput;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;

import java.util.Set;

/**
 * Interface that defines contract for OAuth2 management hooks.
 */
public interface IOAuth2Manager {

    /**
     * Default name constant for an implementation of this contract.
     */
    String DEFAULT_NAME = "oAuth2Manager";

    String getClientId(String alias);

    String getResourceOwner(String alias);

    ClaimsSet getIntrospectionResponse(String introspectionAlias);

    boolean validateAccessToken(OAuth2AccessToken alias);

    void fetchAccessToken(Object scopeAlias) throws Exception;

    void createOrUpdateScope(String scopeName, AuthServerAlias.AuthServerType authServerType, AuthServerAlias.Scope scope);

    OAuth2ClientRegistrationOutput createOAuth2Client(OAuth2ClientRegistrationInput oAuth2ClientRegInput, String uniqueName);

    void updateClientRegistration(OAuth2Token oAuth2Token, String targetAsName) throws Exception;

    void removeClientRegistration(String alias, String serviceName) throws Exception;

    OAuth2URIInfoMap getOAuth2URIInfoMap(Set<String> serviceNames);

    /**
     * The default ignores the alias and returns a newly constructed VerificationResult without
     * inspecting any settings.
     */
    default VerificationResult verifyOAuth2Settings(String oAuth2Alias) {
        return new VerificationResult();
    }

    void createIntrospectionEndpoint(AuthServerAlias alias) throws Exception;

    void removeIntrospectionEndpoint(String nameOfTheAlias) throws Exception;

    ClientRegistration create(DynamicClientRegistrationConfig registrationConfig, String uniqueName) throws Exception;

    ClientRegistration update(DynamicClientRegistrationConfig registrationConfig, String clientId, String application) throws Exception;

    ClientRegistration getClientRegistration(DynamicClientRegistrationConfig registrationConfig, String clientId, String appName) throws Exception;

    void delete(DynamicClientRegistrationConfig registrationConfig, String clientId, String appName) throws Exception;

    /**
     * The default does nothing with either argument, so calling it has no effect unless an
     * implementation overrides it.
     */
    default void setOAuthSetting(AuthServerAlias.TokenGeneratorConfig tokenGeneratorConfig, String authServerAlias) { }

    void removeScope(AuthServerAlias.AuthServerType authServerType, String scope);

    String getLoadBalancerURL();

    /**
     * The default removes nothing and returns true for any client id, including null.
     */
    default boolean removeClientIdUserInIS(String clientId) {
        return true;
    }
}
