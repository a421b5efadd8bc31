package com.zallador.apigateway.api.model;

/**
 * One gateway endpoint of an API as listed in an API response.
 */
public class APIResponseGatewayEndpoint {

	private String endpointName;
	private String endpointUrl;

	public String getEndpointName() {
		return endpointName;
	}

	public void setEndpointName(String endpointName) {
		this.endpointName = endpointName;
	}

	public String getEndpointUrl() {
		return endpointUrl;
	}

	public void setEndpointUrl(String endpointUrl) {
		this.endpointUrl = endpointUrl;
	}
}
