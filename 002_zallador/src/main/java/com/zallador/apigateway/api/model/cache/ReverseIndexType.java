package com.zallador.apigateway.api.model.cache;

/**
 * The reverse indexes the gateway keeps, each a cache of its own.
 */
public enum ReverseIndexType implements CacheableType {

	accessProfile, accessToken, apiKey, audience, clientId, hostNameAddress, httpHeaders, httpsCertificate,
	ipV4AddressRange, ipV6AddressRange, jsOrigin, jwtClaims, oAuth2ScopeName, oAuth2Scopes, payloadElement, resourceUris,
	token, username;
}
