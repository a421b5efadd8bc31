/*
 * Pairs a template key with its occurrence setting, single or multiple; both fields are plain
 * mutable values.
 */
package com.zallador.apigateway.api.model.policy.template;

/**
 * The template of a policy action.
 */
public class PolicyActionTemplate {

	private String key;
	private PolicyActionOccurrence occurence;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public PolicyActionOccurrence getOccurence() {
		return occurence;
	}

	public void setOccurence(PolicyActionOccurrence occurence) {
		this.occurence = occurence;
	}
}
