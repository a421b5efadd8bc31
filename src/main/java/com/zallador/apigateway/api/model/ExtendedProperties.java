package com.zallador.apigateway.api.model;

/**
 * A key and value pair attached to a policy action parameter.
 */
public class ExtendedProperties {

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
