package com.zallador.pg.security;

import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;

/**
 * OAuth2 scope management interface
 *
 */
public interface IOAuth2ScopeManager {

    /**
     * the bean name of the IOAuth2ScopeManager in the spring context
     */
    String BEAN_NAME = "oauth2ScopeManager";

    /**
     * Save a scope
     * @param scope the scope to be saved
     */
    void saveScope(OAuth2Scope scope);

    /**
     * Delete a scope
     * @param scopeName the scope name
     */
    void deleteScope(String scopeName);

    /**
     * Get a scope by the scope name
     * @param scopeName the name of the scope
     * @return scope by the name
     */
    OAuth2Scope getScope(String scopeName);
}
