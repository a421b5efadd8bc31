/*
 * Mutable description of one policy: its id, localized names, the ids of its actions, its
 * enforcement stages, whether it applies per API or globally, and for global policies the scope
 * that selects its APIs. The class holds only references and ids; the action objects themselves
 * are kept elsewhere and point back to the policy through their parentPolicyId.
 */
package com.zallador.apigateway.api.model.policy;

import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import java.util.List;

/**
 * A policy: named, scoped (API or global), holding the ids of its policy actions and the stages
 * they are enforced in.
 */
public class Policy {

	private String id;
	private List<InternationalizedString> names;
	/**
	 * These are action ids, not PolicyAction objects, so each id must be looked up to reach the
	 * action's template, stage and parameters.
	 */
	private List<String> policyActions;
	private List<PolicyEnforcements> policyEnforcements;
	private PolicyScope policyScope;
	/**
	 * This scope is read when policyScope is GLOBAL; the class itself does not require it to be
	 * set.
	 */
	private Scope scope;
	/**
	 * A newly created policy is inactive, because a boolean field starts as false.
	 */
	private boolean active;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<InternationalizedString> getNames() {
		return names;
	}

	public void setNames(List<InternationalizedString> names) {
		this.names = names;
	}

	public List<String> getPolicyActions() {
		return policyActions;
	}

	public void setPolicyActions(List<String> policyActions) {
		this.policyActions = policyActions;
	}

	public List<PolicyEnforcements> getPolicyEnforcements() {
		return policyEnforcements;
	}

	public void setPolicyEnforcements(List<PolicyEnforcements> policyEnforcements) {
		this.policyEnforcements = policyEnforcements;
	}

	public PolicyScope getPolicyScope() {
		return policyScope;
	}

	public void setPolicyScope(PolicyScope policyScope) {
		this.policyScope = policyScope;
	}

	public Scope getScope() {
		return scope;
	}

	public void setScope(Scope scope) {
		this.scope = scope;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
