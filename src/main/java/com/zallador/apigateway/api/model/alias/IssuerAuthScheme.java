package com.zallador.apigateway.api.model.alias;

/**
 * How the gateway authenticates to a security token issuer.
 */
public enum IssuerAuthScheme {

	KERBEROS, WSS_USERNAME;
}
