/*
 * Marks a JWT access token as an OAuth2 one, so the JWT validator applies scope matching to it; it
 * adds nothing to the base token and passes every argument straight through.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.jwt.JWTAccessToken;

public class JWTOAuth2AccessToken extends JWTAccessToken {
    public JWTOAuth2AccessToken(IdentityContext identityContext, SupplierContext context, JWT accessToken, String desiredAuthServerAlias, String
            audience) {
        super(identityContext, context, accessToken, desiredAuthServerAlias, audience);
    }
}
