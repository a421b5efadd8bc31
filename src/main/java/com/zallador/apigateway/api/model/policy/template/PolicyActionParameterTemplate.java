package com.zallador.apigateway.api.model.policy.template;

/**
 * The template of a policy action parameter.
 */
public class PolicyActionParameterTemplate {

	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
