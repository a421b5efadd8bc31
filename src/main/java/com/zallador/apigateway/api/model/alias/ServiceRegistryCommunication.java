package com.zallador.apigateway.api.model.alias;

import com.zallador.apigateway.api.model.rest.MethodType;

/**
 * The HTTP method and path of one call to a service registry.
 */
public class ServiceRegistryCommunication {

	private MethodType httpMethod;
	private String path;

	public MethodType getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(MethodType httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
