/*
 * Reports the result of publishing an API to one service registry: the registry's id, name and
 * description, the publish status, a success flag and a failure reason. It can be filled field by
 * field through setters. It can also be seeded from a ServiceRegistryPublishInfo, which copies
 * only the registry id and the status.
 */
package com.zallador.apigateway.api.model.publishApi.serviceRegistry;

/**
 * The outcome of publishing an API in a service registry.
 */
public class ServiceRegistryPublishResponse {

	private String serviceRegistryId;
	private String serviceRegistryName;
	private String description;
	private ServiceRegistryPublishInfo.PublishStatus status;
	/**
	 * A primitive that starts as false, and neither constructor sets it, so a response reads as
	 * failed until a caller marks it successful.
	 */
	private boolean success;
	private String failureReason;

	public String getServiceRegistryId() {
		return serviceRegistryId;
	}

	public void setServiceRegistryId(String serviceRegistryId) {
		this.serviceRegistryId = serviceRegistryId;
	}

	public String getServiceRegistryName() {
		return serviceRegistryName;
	}

	public void setServiceRegistryName(String serviceRegistryName) {
		this.serviceRegistryName = serviceRegistryName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ServiceRegistryPublishInfo.PublishStatus getStatus() {
		return status;
	}

	public void setStatus(ServiceRegistryPublishInfo.PublishStatus status) {
		this.status = status;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}

	public ServiceRegistryPublishResponse() {
	}

	/**
	 * A null publishInfo fails with a NullPointerException at the first getter call.
	 */
	public ServiceRegistryPublishResponse(ServiceRegistryPublishInfo publishInfo) {
		this.serviceRegistryId = publishInfo.getServiceRegistryId();
		this.status = publishInfo.getStatus();
	}
}
