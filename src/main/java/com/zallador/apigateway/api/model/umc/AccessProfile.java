package com.zallador.apigateway.api.model.umc;

/**
 * An access profile (a named group of users) that an operation is allowed to.
 */
public class AccessProfile {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
