package com.zallador.apigateway.api.model.application;

/**
 * The OAuth2 token settings of an application.
 */
public class OAuth2TokenConfig {
}
