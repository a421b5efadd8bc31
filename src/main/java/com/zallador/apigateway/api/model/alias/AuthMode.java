package com.zallador.apigateway.api.model.alias;

/**
 * How the gateway authenticates to a native service.
 */
public enum AuthMode {

	NEW, TRANSPARENT, DELEGATE_INCOMING, DERIVE_FROM_ALIAS, INCOMING_HTTP_BASIC_AUTH, INCOMING_JWT, INCOMING_KERBEROS, INCOMING_OAUTH_TOKEN, INCOMING_WSS_USER, INCOMING_X509;
}
