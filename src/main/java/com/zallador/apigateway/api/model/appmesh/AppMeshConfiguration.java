package com.zallador.apigateway.api.model.appmesh;

/**
 * The configuration of a service mesh the gateway works with.
 */
public class AppMeshConfiguration {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
