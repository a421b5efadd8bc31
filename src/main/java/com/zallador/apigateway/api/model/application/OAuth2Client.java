package com.zallador.apigateway.api.model.application;

/**
 * An OAuth2 client of an application.
 */
public class OAuth2Client {
}
