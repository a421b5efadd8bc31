package com.zallador.apigateway.api.model.alias;

/**
 * How a token is requested from a security token issuer.
 */
public enum IssuerCommunicationMode {

	ACT_AS_DELEGATION;
}
