/*
 * Wraps a Nimbus JWT as a Token, keeping both the token object and the string it was parsed from.
 */
package com.zallador.apigateway.core.security;

import com.zallador.apigateway.api.model.Token;

public class JWT implements Token<com.nimbusds.jwt.JWT> {

    final com.nimbusds.jwt.JWT token;
    private final String parsedString;

    public JWT(com.nimbusds.jwt.JWT token) {
        this.token = token;
        // The string is captured once here, so toString returns it without going back to the
        // token.
        this.parsedString = token.getParsedString();
    }

    public Class<com.nimbusds.jwt.JWT> getTokenClass() {
        return com.nimbusds.jwt.JWT.class;
    }

    @Override
    public com.nimbusds.jwt.JWT getToken() {
        return token;
    }

    @Override
    public String toString() {
        return parsedString;
    }
}
