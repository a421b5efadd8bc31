/*
 * Generic contract that validates an access token wrapper and returns a response saying whether
 * authentication succeeded.
 */
package com.zallador.apigateway.core.security;

@FunctionalInterface
public interface TokenValidator<R extends TokenValidator.ValidationResponse, T extends TokenValidator.AccessToken<K>, K> {

    interface AccessToken<T> {
        T getAccessToken();
    }

    R validate(T accessToken);

    interface ValidationResponse {
        boolean isAuthenticated();
    }
}
