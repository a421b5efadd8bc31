package com.zallador.apigateway.api.model.alias;

/**
 * The HTTP method and path of one call to a service registry.
 */
public class ServiceRegistryCommunication {

	private String httpMethod;
	private String path;

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
