package com.zallador.apigateway.api.model.appmesh;

import java.util.Map;

/**
 * The APIs of the mesh deployments: deployment name to API id.
 */
public class DeploymentAPIMap {

	private Map<String, String> apis;

	public Map<String, String> getApis() {
		return apis;
	}

	public void setApis(Map<String, String> apis) {
		this.apis = apis;
	}
}
