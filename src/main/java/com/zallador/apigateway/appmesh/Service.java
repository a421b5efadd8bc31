package com.zallador.apigateway.appmesh;

import java.util.ArrayList;
import java.util.List;

/**
 * A service deployed in the application mesh, with the endpoints it is reached at.
 */
public class Service {

	private List<Endpoint> endpoints = new ArrayList<>();

	public List<Endpoint> getEndpoints() {
		return endpoints;
	}

	public void setEndpoints(List<Endpoint> endpoints) {
		this.endpoints = endpoints;
	}
}
