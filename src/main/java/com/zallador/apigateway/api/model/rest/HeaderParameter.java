/*
 * Header parameter; the constructor only sets its location to "header".
 */
package com.zallador.apigateway.api.model.rest;

/**
 * A header parameter.
 */
public class HeaderParameter extends AbstractSerializableParameter {

	public HeaderParameter() {
		setIn("header");
	}
}
