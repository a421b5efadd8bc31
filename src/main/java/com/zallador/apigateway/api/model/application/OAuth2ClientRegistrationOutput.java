package com.zallador.apigateway.api.model.application;

/**
 * The result of registering an OAuth2 client for an application.
 */
public class OAuth2ClientRegistrationOutput {
}
