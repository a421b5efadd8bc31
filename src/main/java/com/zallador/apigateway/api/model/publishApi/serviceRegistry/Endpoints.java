/*
 * Describes one gateway endpoint of an API as registered in a service registry. It holds the
 * endpoint, its publish status, and the payload sent for it. The status uses the PublishStatus
 * enum nested in ServiceRegistryPublishInfo, which keeps these objects in a LinkedHashSet.
 */
package com.zallador.apigateway.api.model.publishApi.serviceRegistry;

/**
 * A gateway endpoint of an API as published in a service registry.
 */
public class Endpoints {

	/**
	 * This class does not override equals or hashCode, so a set of Endpoints removes duplicates
	 * only by object identity, never by endpoint string.
	 */
	private String gatewayEndpoint;
	private ServiceRegistryPublishInfo.PublishStatus status;
	private ServiceRegistryPublishPayload serviceRegistryPublishPayload;

	public String getGatewayEndpoint() {
		return gatewayEndpoint;
	}

	public void setGatewayEndpoint(String gatewayEndpoint) {
		this.gatewayEndpoint = gatewayEndpoint;
	}

	public ServiceRegistryPublishInfo.PublishStatus getStatus() {
		return status;
	}

	public void setStatus(ServiceRegistryPublishInfo.PublishStatus status) {
		this.status = status;
	}

	public ServiceRegistryPublishPayload getServiceRegistryPublishPayload() {
		return serviceRegistryPublishPayload;
	}

	public void setServiceRegistryPublishPayload(ServiceRegistryPublishPayload serviceRegistryPublishPayload) {
		this.serviceRegistryPublishPayload = serviceRegistryPublishPayload;
	}
}
