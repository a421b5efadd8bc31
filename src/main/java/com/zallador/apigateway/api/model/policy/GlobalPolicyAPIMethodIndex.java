package com.zallador.apigateway.api.model.policy;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The APIs, resources and methods a global policy applies to: API id, then resource, then the
 * lower-case methods (empty for resources without methods, such as SOAP operations).
 */
public class GlobalPolicyAPIMethodIndex {

	private final Map<String, Map<String, Set<String>>> applicableApis = new ConcurrentHashMap<>();

	public Map<String, Map<String, Set<String>>> getApplicableApis() {
		return applicableApis;
	}

	public void addResource(String apiId, String resource) {
		applicableApis.computeIfAbsent(apiId, id -> new ConcurrentHashMap<>())
				.computeIfAbsent(resource, r -> ConcurrentHashMap.newKeySet());
	}

	public void addMethod(String apiId, String resource, String method) {
		addResource(apiId, resource);
		applicableApis.get(apiId).get(resource).add(method);
	}

	public boolean isResourceApplicable(String apiId, String resource) {
		Map<String, Set<String>> resources = apiId == null ? null : applicableApis.get(apiId);
		return resources != null && resource != null && resources.containsKey(resource);
	}

	public boolean isMethodApplicable(String apiId, String resource, String method) {
		if (!isResourceApplicable(apiId, resource)) {
			return false;
		}
		return applicableApis.get(apiId).get(resource).contains(method);
	}

	@Override
	public String toString() {
		return applicableApis.toString();
	}
}
