package com.zallador.apigateway.api.model.deployment.oauth2;

/**
 * The input of an OAuth2 client registration.
 */
public class OAuth2ClientRegistrationInput {
}
