/*
 * Carries everything a token validator needs for one JWT check: the parsed token, the request's
 * identity context, the supplier context for lookups, the auth server alias name and the audience
 * the strategy was configured with. The strategies build one per authenticate call and hand it to
 * a TokenValidator, which reads it only through these getters.
 */
package com.zallador.apigateway.core.security.jwt;

import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.TokenValidator;

public class JWTAccessToken implements TokenValidator.AccessToken<JWT> {
    private IdentityContext context;
    private SupplierContext supplierContext;
    private JWT token;
    private String authServerAlias;
    private String audience;

    public JWTAccessToken(IdentityContext context, SupplierContext supplierContext, JWT token, String authServerAlias,
            String audience) {
        this.context = context;
        this.token = token;
        this.supplierContext = supplierContext;
        this.authServerAlias = authServerAlias;
        this.audience = audience;
    }

    public String getAudience() {
        return audience;
    }

    public String getAuthServerAlias() {
        return authServerAlias;
    }

    @Override
    public JWT getAccessToken() {
        return token;
    }

    public SupplierContext getSupplierContext() {
        return supplierContext;
    }

    public IdentityContext getIdentityContext() {
        return context;
    }
}
