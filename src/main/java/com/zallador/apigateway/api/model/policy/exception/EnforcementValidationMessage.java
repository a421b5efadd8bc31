/*
 * Gathers the enforcement validation errors for one API, identified by id, name, type and version.
 * Each entry in the list is one ResourcePolicyValidationError. Errors are appended one at a time
 * through addErrorOnResource, in the order they are found.
 */
package com.zallador.apigateway.api.model.policy.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * The enforcement validation errors of one API, per resource.
 */
public class EnforcementValidationMessage {

	private String apiId;
	private String apiName;
	private String apiType;
	private String apiVersion;
	/**
	 * The list is created eagerly, so addErrorOnResource works on a fresh instance. If
	 * setErrorsOnResources replaces it with null or an unmodifiable list, later calls to
	 * addErrorOnResource throw.
	 */
	private List<ResourcePolicyValidationError> errorsOnResources = new ArrayList<>();

	public String getApiId() {
		return apiId;
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public String getApiType() {
		return apiType;
	}

	public void setApiType(String apiType) {
		this.apiType = apiType;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public List<ResourcePolicyValidationError> getErrorsOnResources() {
		return errorsOnResources;
	}

	public void setErrorsOnResources(List<ResourcePolicyValidationError> errorsOnResources) {
		this.errorsOnResources = errorsOnResources;
	}

	/**
	 * The error is appended without a duplicate check, so adding the same error twice lists it
	 * twice.
	 */
	public void addErrorOnResource(ResourcePolicyValidationError error) {
		errorsOnResources.add(error);
	}
}
