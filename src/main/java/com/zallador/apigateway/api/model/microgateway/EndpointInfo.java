/*
 * Pairs one endpoint string with the id of the microgateway it belongs to. The no-argument
 * constructor leaves both null for the setters to fill, and the two-argument constructor sets both
 * at once.
 */
package com.zallador.apigateway.api.model.microgateway;

/**
 * An endpoint of a microgateway and the microgateway it belongs to.
 */
public class EndpointInfo {

	private String endpoint;
	private String microGatewayId;

	public EndpointInfo() {
	}

	public EndpointInfo(String endpoint, String microGatewayId) {
		this.endpoint = endpoint;
		this.microGatewayId = microGatewayId;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getMicroGatewayId() {
		return microGatewayId;
	}

	public void setMicroGatewayId(String microGatewayId) {
		this.microGatewayId = microGatewayId;
	}
}
