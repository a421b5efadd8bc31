package com.zallador.apigateway.api.model.cache;

import com.zallador.apigateway.api.SupplierType;

/**
 * The reverse indexes the gateway keeps, each a cache of its own.
 */
public enum ReverseIndexType implements CacheableType, SupplierType {

	accessProfile, accessToken, apiKey, audience, clientId, hostNameAddress, httpHeaders, httpsCertificate,
	ipV4AddressRange, ipV6AddressRange, jsOrigin, jwtClaims, oAuth2ScopeName, oAuth2Scopes, payloadElement, resourceUris,
	token, username;
}
