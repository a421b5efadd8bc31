package com.zallador.apigateway.api.model.license;

/**
 * A licence usage notification that was sent.
 */
public class Notifications {
}
