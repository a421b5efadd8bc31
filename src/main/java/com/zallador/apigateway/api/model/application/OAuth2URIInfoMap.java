package com.zallador.apigateway.api.model.application;

/**
 * The OAuth2 URIs of an application.
 */
public class OAuth2URIInfoMap {
}
