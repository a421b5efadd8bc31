package com.zallador.apigateway.api.model.alias;

/**
 * The outbound authentication schemes of a SOAP call.
 */
public enum SOAPAuthType {

	KERBEROS, NTLM, REMOVE_WSS_HEADERS, WSS_USERNAME;
}
