package com.zallador.apigateway.api.model.alias;

/**
 * The kinds of service registries.
 */
public enum ServiceRegistryType {

	EUREKA, SERVICE_CONSUL;
}
