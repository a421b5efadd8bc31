package com.zallador.apigateway.api.model.license;

/**
 * The recorded usage of one API.
 */
public class APIUsageDetails {
}
