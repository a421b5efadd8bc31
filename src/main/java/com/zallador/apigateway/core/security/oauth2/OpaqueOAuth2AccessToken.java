/*
 * Bundles in final fields what OAuth2TokenValidator.validate needs: the raw opaque token, the auth
 * server alias name, the expected audience, the request's identity and supplier contexts, and an
 * optional earlier strategy response.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.TokenValidator;

public class OpaqueOAuth2AccessToken implements TokenValidator.AccessToken<String> {

    private final String accessToken;
    private final String authServerAlias;
    /**
     * Used only when an earlier response exists and its claims carry 'aud'.
     */
    private final String audience;
    private final IdentityContext identityContext;
    private final SupplierContext supplierContext;
    /**
     * Null selects remote introspection; non-null makes the validator reuse this response instead
     * of calling the auth server.
     */
    private final AuthStrategyResponse prevResponse;

    /**
     * Arguments are stored as given, and prevResponse may be null.
     */
    public OpaqueOAuth2AccessToken(String accessToken, String authServerAlias, IdentityContext context, SupplierContext supplierContext, String audience, AuthStrategyResponse prevResponse) {
        this.accessToken = accessToken;
        this.authServerAlias = authServerAlias;
        this.identityContext = context;
        this.supplierContext = supplierContext;
        this.prevResponse = prevResponse;
        this.audience = audience;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthServerAlias() {
        return authServerAlias;
    }

    public IdentityContext getIdentityContext() {
        return identityContext;
    }

    public SupplierContext getSupplierContext() {
        return supplierContext;
    }

    public String getAudience() {
        return audience;
    }

    public AuthStrategyResponse getPrevAuthStrategyResponse() {
        return prevResponse;
    }
}
