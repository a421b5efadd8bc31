/*
 * Records one validation error on a resource and method: a message, the structured
 * EnforcementValidationError, the details of the offending policy, and the policies it conflicts
 * with, keyed by policy id. The map starts empty, so callers can put entries straight after
 * construction.
 */
package com.zallador.apigateway.api.model.policy.exception;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An enforcement validation error on one resource (and method), with the policies it conflicts
 * with, keyed by policy id.
 */
public class ResourcePolicyValidationError {

	private String resource;
	private String method;
	private String errorMessage;
	private EnforcementValidationError error;
	private PolicyDetails policyDetails;
	/**
	 * LinkedHashMap keeps conflicts in insertion order. Putting a policy id a second time replaces
	 * its details but keeps its first position.
	 */
	private Map<String, PolicyDetails> conflictingPolicies = new LinkedHashMap<>();

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public EnforcementValidationError getError() {
		return error;
	}

	public void setError(EnforcementValidationError error) {
		this.error = error;
	}

	public PolicyDetails getPolicyDetails() {
		return policyDetails;
	}

	public void setPolicyDetails(PolicyDetails policyDetails) {
		this.policyDetails = policyDetails;
	}

	public Map<String, PolicyDetails> getConflictingPolicies() {
		return conflictingPolicies;
	}

	public void setConflictingPolicies(Map<String, PolicyDetails> conflictingPolicies) {
		this.conflictingPolicies = conflictingPolicies;
	}
}
