/*
 * Adds the shared HMAC secret, as plain text, which the HS validator turns into its verification
 * key; a null secret makes that validator fail.
 */
package com.zallador.apigateway.core.security.jwt;

import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;

public class JWTHSAccessToken extends JWTAccessToken {
    private String secret;

    public JWTHSAccessToken(IdentityContext context, SupplierContext supplierContext, JWT token, String authServerAlias, String secret, String audience) {
        super(context, supplierContext, token, authServerAlias, audience);
        this.secret = secret;
    }

    public String getSecret() {
        return secret;
    }
}
