package com.zallador.pg.service.type;

/**
 * The kinds of service the gateway runs. Each kind is reached under its own directive of the
 * server's HTTP ports: SOAP services and REST services kept on the SOAP stack under "ws", the others
 * under the gateway's own handler ("mediator").
 */
public enum ServiceType {

	SOAP("ws"),
	REST("mediator"),
	ODATA("mediator"),
	REST_IN_SOAP_STACK("ws"),
	WEBSOCKET("mediator"),
	GRAPHQL("mediator");

	private final String directive;

	private ServiceType(String directive) {
		this.directive = directive;
	}

	/**
	 * Gives the base URL of services of this kind on a gateway endpoint. For example, endpoint
	 * "http://host:5555/" gives "http://host:5555/ws" for SOAP.
	 */
	public String getURL(String endpoint) {
		String base = endpoint;
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + "/" + directive;
	}

	/**
	 * Finds the type by its name, ignoring case. Gives null for null or an unknown name.
	 */
	public static ServiceType fromString(String name) {
		if (name != null) {
			for (ServiceType type : values()) {
				if (type.name().equalsIgnoreCase(name.trim())) {
					return type;
				}
			}
		}
		return null;
	}
}
