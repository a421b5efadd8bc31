package com.zallador.apigateway.api.model;

import com.zallador.apigateway.api.model.rest.ScopableObject;
import java.util.List;

/**
 * A named scope of an API: a group of its resources or operations, with the policies that apply to it
 * and the OAuth2 scope name it is published under.
 */
public class Scope extends ScopableObject {

	private String name;
	private String description;
	private List<String> policies;
	private String oAuth2ScopeName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getPolicies() {
		return policies;
	}

	public void setPolicies(List<String> policies) {
		this.policies = policies;
	}

	public String getoAuth2ScopeName() {
		return oAuth2ScopeName;
	}

	public void setoAuth2ScopeName(String oAuth2ScopeName) {
		this.oAuth2ScopeName = oAuth2ScopeName;
	}
}
