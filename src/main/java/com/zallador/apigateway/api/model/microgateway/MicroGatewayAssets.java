package com.zallador.apigateway.api.model.microgateway;

import java.util.List;
import java.util.Map;

/**
 * The assets (APIs and their endpoints) a microgateway serves.
 */
public class MicroGatewayAssets {

	private Map<String, List<String>> apiEndpoints;

	public Map<String, List<String>> getApiEndpoints() {
		return apiEndpoints;
	}

	public void setApiEndpoints(Map<String, List<String>> apiEndpoints) {
		this.apiEndpoints = apiEndpoints;
	}
}
