/*
 * Reports the result of removing an API from one service registry: the registry's id, name and
 * description, whether the removal worked and, if not, why. Unlike the publish response it has no
 * status and only the implicit default constructor, so the caller sets every field.
 */
package com.zallador.apigateway.api.model.publishApi.serviceRegistry;

/**
 * The outcome of unpublishing an API from a service registry.
 */
public class ServiceRegistryUnpublishResponse {

	private String serviceRegistryId;
	private String serviceRegistryName;
	private String description;
	/**
	 * False until set, so a response nobody filled in reads as a failure.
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
}
