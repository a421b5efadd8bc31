/*
 * Names the gateway this node reports as, with a map of extra details, through one shared
 * instance.
 */
package com.zallador.apigateway.api.model.microgateway;

import java.util.Map;

/**
 * The gateway this node belongs to, as named in the events it sends.
 */
public class GatewayDetails {

	private String sourceGateway;
	private Map<String, String> sourceGatewayDetails;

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

	/**
	 * Created when the class loads and returned to every caller of getInstance, so a value set
	 * through it is seen by all of them. The class still has a public default constructor, and any
	 * object made with it is separate from this one.
	 */
	private static final GatewayDetails INSTANCE = new GatewayDetails();

	public static GatewayDetails getInstance() {
		return INSTANCE;
	}
}
