package com.zallador.apigateway.api.model.event;

import com.zallador.apigateway.api.model.Event;

/**
 * A change of the gateway's state as sent to the gateway destination.
 */
public class LifecycleEvent extends Event {

	private String gatewayStatus;

	public String getGatewayStatus() {
		return gatewayStatus;
	}

	public void setGatewayStatus(String gatewayStatus) {
		this.gatewayStatus = gatewayStatus;
	}

	private static final long serialVersionUID = 1L;
}
