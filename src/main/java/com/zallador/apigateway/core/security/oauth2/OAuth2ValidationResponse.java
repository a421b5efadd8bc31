/*
 * Holds the outcome of OAuth2 token validation: claims, incoming token, audience and the
 * authenticated flag go to the JWT parent, while resource owner, client id and scopes are kept
 * here.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.core.security.jwt.JWTValidationResponse;

import java.util.List;

public class OAuth2ValidationResponse extends JWTValidationResponse {

    private final String resourceOwner;
    private final String clientId;
    private final List<String> scopes;

    /**
     * References are stored as passed with no null checks, and unauthenticated results pass nulls
     * for most of them.
     */
    public OAuth2ValidationResponse(ClaimsSet claimsSet, String incomingToken, List<String> scopes, String resourceOwner, String clientId, boolean isAuthenticated, String userId, String audience) {
        super(claimsSet, incomingToken, audience, isAuthenticated);
        this.resourceOwner = resourceOwner;
        this.clientId = clientId;
        this.scopes = scopes;
    }

    public String getClientId() {
        return clientId;
    }

    public List<String> getScopes() {
        return scopes;
    }

    public String getResourceOwner() {
        return resourceOwner;
    }
}
