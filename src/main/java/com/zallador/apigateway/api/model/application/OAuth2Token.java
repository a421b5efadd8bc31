package com.zallador.apigateway.api.model.application;

/**
 * An OAuth2 token of an application.
 */
public class OAuth2Token {
}
