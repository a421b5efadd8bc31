package com.zallador.apigateway.api.model.publishApi;

/**
 * Where an API is published.
 */
public class PublishInfo {
}
