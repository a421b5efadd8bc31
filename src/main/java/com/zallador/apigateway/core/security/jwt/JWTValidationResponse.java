/*
 * Holds the result of a JWT validation: the converted claims (which may be null), the raw token
 * string, the matched audience and the authentication flag, all fixed at construction.
 */
package com.zallador.apigateway.core.security.jwt;

import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.core.security.TokenValidator;

public class JWTValidationResponse implements TokenValidator.ValidationResponse {

    private final ClaimsSet claimsSet;
    private final String incomingToken;
    private final boolean isAuthenticated;
    /**
     * Null when no audience check ran or when the check failed.
     */
    private final String audience;

    public JWTValidationResponse(ClaimsSet claims, String incomingToken, String audience, boolean isAuthenticated) {
        this.claimsSet = claims;
        this.isAuthenticated = isAuthenticated;
        this.incomingToken = incomingToken;
        this.audience = audience;
    }

    public ClaimsSet getClaims() {
        return claimsSet;
    }

    public String getIncomingToken() {
        return incomingToken;
    }

    @Override
    public boolean isAuthenticated() {
        return isAuthenticated;
    }

	public String getAudience() {
		return audience;
	}
}
