package com.zallador.apigateway.api.model;

/**
 * One policy action enforced within a stage, with its order in that stage.
 */
public class Enforcement {

	private String enforcementObjectId;
	private String order;

	public String getEnforcementObjectId() {
		return enforcementObjectId;
	}

	public void setEnforcementObjectId(String enforcementObjectId) {
		this.enforcementObjectId = enforcementObjectId;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}
}
