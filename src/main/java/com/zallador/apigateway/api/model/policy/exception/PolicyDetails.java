/*
 * Describes the policy behind a validation error: its id, localized names, whether it is an API or
 * global policy, the stage key, and the ids of the actions involved. Action ids are appended
 * through addPolicyActionsIds, and the list starts empty so that works on a fresh instance.
 */
package com.zallador.apigateway.api.model.policy.exception;

import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import java.util.ArrayList;
import java.util.List;

/**
 * The policy (and its action ids) involved in an enforcement validation error.
 */
public class PolicyDetails {

	private String policyId;
	private List<InternationalizedString> names;
	private PolicyScope policyScope;
	private String stageKey;
	/**
	 * The list starts empty rather than null. Replacing it through the setter with null or an
	 * unmodifiable list makes addPolicyActionsIds throw.
	 */
	private List<String> policyActionsIds = new ArrayList<>();

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public List<InternationalizedString> getNames() {
		return names;
	}

	public void setNames(List<InternationalizedString> names) {
		this.names = names;
	}

	public PolicyScope getPolicyScope() {
		return policyScope;
	}

	public void setPolicyScope(PolicyScope policyScope) {
		this.policyScope = policyScope;
	}

	public String getStageKey() {
		return stageKey;
	}

	public void setStageKey(String stageKey) {
		this.stageKey = stageKey;
	}

	public List<String> getPolicyActionsIds() {
		return policyActionsIds;
	}

	public void setPolicyActionsIds(List<String> policyActionsIds) {
		this.policyActionsIds = policyActionsIds;
	}

	/**
	 * Ids are appended in call order, and duplicates are kept.
	 */
	public void addPolicyActionsIds(String policyActionId) {
		policyActionsIds.add(policyActionId);
	}
}
