package com.zallador.apigateway.api.model.alias;

/**
 * The outbound authentication schemes of a REST call.
 */
public enum AuthType {

	HTTP_BASIC, JWT, OAUTH2, KERBEROS, NTLM, REMOVE_INCOMING_HTTP_HEADERS;
}
