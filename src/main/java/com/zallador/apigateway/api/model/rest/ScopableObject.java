package com.zallador.apigateway.api.model.rest;

import java.util.List;

/**
 * An element of an API that policies can be attached to, by policy id.
 */
public class ScopableObject {

	private List<String> policies;

	public List<String> getPolicies() {
		return policies;
	}

	public void setPolicies(List<String> policies) {
		this.policies = policies;
	}
}
