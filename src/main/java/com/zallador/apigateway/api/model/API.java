package com.zallador.apigateway.api.model;

/**
 * Base of the API definitions a GatewayAPI holds (REST, SOAP, OData). It has no content of its own;
 * callers cast it to the concrete definition.
 */
public abstract class API {

	private String serviceRegistryDisplayName;

	/**
	 * The name under which the API is published in service registries.
	 */
	public String getServiceRegistryDisplayName() {
		return serviceRegistryDisplayName;
	}

	public void setServiceRegistryDisplayName(String serviceRegistryDisplayName) {
		this.serviceRegistryDisplayName = serviceRegistryDisplayName;
	}
}
