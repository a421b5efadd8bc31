/*
 * Builds the JSON body for registering a service with a Consul agent: an ID, a name, an address, a
 * port, and metadata holding the gateway endpoint. All fields are final and set once by the
 * constructor.
 */
package com.zallador.apigateway.api.model.publishApi.serviceRegistry;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Collections;
import java.util.Map;

/**
 * The service registration sent to a Consul agent.
 */
public class ServiceConsulPublishPayload {

	@JsonProperty("ID")
	private final String id;
	@JsonProperty("Name")
	private final String name;
	@JsonProperty("Address")
	private final String address;
	@JsonProperty("Port")
	private final int port;
	@JsonProperty("Meta")
	private final Map<String, String> meta;

	public ServiceConsulPublishPayload(String id, String name, String address, int port, String endpoint) {
		this.id = id;
		this.name = name;
		this.address = address;
		this.port = port;
		// singletonMap produces a map with exactly one key, endpoint, and the map cannot be
		// changed after construction.
		this.meta = Collections.singletonMap("endpoint", endpoint);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public Map<String, String> getMeta() {
		return meta;
	}
}
