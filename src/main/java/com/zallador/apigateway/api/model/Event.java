package com.zallador.apigateway.api.model;

import java.io.Serializable;
import java.util.Map;

/**
 * Base of the event payloads the gateway sends to its destinations: the event type, when it was
 * created and the gateway it came from.
 */
public abstract class Event implements Serializable {

	private String eventType;
	private long creationDate;
	private String sourceGateway;
	private Map<String, String> sourceGatewayDetails;

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public String getSourceGateway() {
		return sourceGateway;
	}

	public void setSourceGateway(String sourceGateway) {
		this.sourceGateway = sourceGateway;
	}

	public Map<String, String> getSourceGatewayDetails() {
		return sourceGatewayDetails;
	}

	public void setSourceGatewayDetails(Map<String, String> sourceGatewayDetails) {
		this.sourceGatewayDetails = sourceGatewayDetails;
	}

	private static final long serialVersionUID = 1L;
}
