/*
 * Wraps a raw token string as a Token of type String; getToken and toString both return that same
 * text unchanged.
 */
package com.zallador.apigateway.core.security;

import com.zallador.apigateway.api.model.Token;

public class OpaqueToken implements Token<String> {


    final String token;

    public OpaqueToken(String token) {
        this.token = token;
    }

    public Class<String> getTokenClass() {
        return String.class;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return token;
    }
}
