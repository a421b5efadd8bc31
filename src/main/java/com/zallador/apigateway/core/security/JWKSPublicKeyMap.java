/*
 * Declares operations to load, add, remove and look up public keys grouped by JWKS endpoint, with
 * certificates fetched by key id.
 */
package com.zallador.apigateway.core.security;

public interface JWKSPublicKeyMap {
    void removePublicKeys(final String jwksEndpoint);

    void loadPublicKeys(final String jwksEndpoint, final String contextIdentifier) throws Exception;

    void addPublicKey(final String keyId, final String algorithm, final String jwksEndpoint);

    String getCertificate(final String keyId, final String jwksEndpoint);
}
