package com.zallador.apigateway.api.model.policy.template;

/**
 * A stage policy actions are enforced in.
 */
public class PolicyEnforcementStage {

	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
