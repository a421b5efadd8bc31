package com.zallador.apigateway.api;

/**
 * Supplied values that are not stored gateway entities: token validators, the certificates of
 * an auth server (by key id) and the APIs an application consumes.
 */
public enum NonGatewayEntitySupplierType implements SupplierType {
	CERTIFICATES,
	CONSUMING_APIS,
	JWT_HS_VALIDATOR,
	JWT_RS_VALIDATOR,
	OAUTH2_JWT_VALIDATOR,
	OAUTH2_OPAQUE_VALIDATOR
}
