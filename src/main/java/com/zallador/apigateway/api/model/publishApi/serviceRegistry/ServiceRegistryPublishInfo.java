package com.zallador.apigateway.api.model.publishApi.serviceRegistry;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Where an API is published in one service registry, and how far publishing has got.
 */
public class ServiceRegistryPublishInfo {

	private String serviceRegistryId;
	private PublishStatus status;
	private Set<Endpoints> gatewayEndpoints = new LinkedHashSet<>();

	public String getServiceRegistryId() {
		return serviceRegistryId;
	}

	public void setServiceRegistryId(String serviceRegistryId) {
		this.serviceRegistryId = serviceRegistryId;
	}

	public PublishStatus getStatus() {
		return status;
	}

	public void setStatus(PublishStatus status) {
		this.status = status;
	}

	public Set<Endpoints> getGatewayEndpoints() {
		return gatewayEndpoints;
	}

	public void setGatewayEndpoints(Set<Endpoints> gatewayEndpoints) {
		this.gatewayEndpoints = gatewayEndpoints;
	}

	/**
	 * The states of publishing.
	 */
	public enum PublishStatus {
		NEW, PUBLISHED, SUSPENDED
	}
}
