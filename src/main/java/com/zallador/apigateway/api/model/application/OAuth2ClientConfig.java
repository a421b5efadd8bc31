package com.zallador.apigateway.api.model.application;

/**
 * The OAuth2 client settings of an application.
 */
public class OAuth2ClientConfig {
}
