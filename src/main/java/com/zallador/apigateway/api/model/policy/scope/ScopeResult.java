/*
 * Holds the outcome of evaluating a scope: the ids of the selected APIs and an index of their
 * resources and methods.
 */
package com.zallador.apigateway.api.model.policy.scope;

import com.zallador.apigateway.api.model.policy.GlobalPolicyAPIMethodIndex;
import java.util.List;

/**
 * The APIs (and their resources and methods) a scope selected.
 */
public class ScopeResult {

	private List<String> apiIdList;
	/**
	 * The index is created eagerly, so a fresh result can take entries at once without a null
	 * check.
	 */
	private GlobalPolicyAPIMethodIndex apiMethodIndexMap = new GlobalPolicyAPIMethodIndex();

	public List<String> getApiIdList() {
		return apiIdList;
	}

	public void setApiIdList(List<String> apiIdList) {
		this.apiIdList = apiIdList;
	}

	public GlobalPolicyAPIMethodIndex getApiMethodIndexMap() {
		return apiMethodIndexMap;
	}

	public void setApiMethodIndexMap(GlobalPolicyAPIMethodIndex apiMethodIndexMap) {
		this.apiMethodIndexMap = apiMethodIndexMap;
	}
}
