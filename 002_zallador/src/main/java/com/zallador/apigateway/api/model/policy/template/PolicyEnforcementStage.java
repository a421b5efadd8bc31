package com.zallador.apigateway.api.model.policy.template;

import java.util.List;

/**
 * A stage policy actions are enforced in.
 */
public class PolicyEnforcementStage {

	private String key;
	private List<String> policyActionTemplateKeys;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<String> getPolicyActionTemplateKeys() {
		return policyActionTemplateKeys;
	}

	public void setPolicyActionTemplateKeys(List<String> policyActionTemplateKeys) {
		this.policyActionTemplateKeys = policyActionTemplateKeys;
	}
}
