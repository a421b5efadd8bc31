package com.zallador.apigateway.appmesh;

import java.util.List;

/**
 * An endpoint of a service in the application mesh: its kind ("ingress", "external" or
 * "internal"), protocol and addresses.
 */
public class Endpoint {

	private String type;
	private String protocol;
	private List<String> url;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public List<String> getUrl() {
		return url;
	}

	public void setUrl(List<String> url) {
		this.url = url;
	}
}
