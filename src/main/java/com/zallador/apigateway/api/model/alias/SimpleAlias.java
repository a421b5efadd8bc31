package com.zallador.apigateway.api.model.alias;

/**
 * An alias that stands for a plain value.
 */
public class SimpleAlias extends Alias {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public SimpleAlias() {
		setType(AliasType.simple);
	}
}
