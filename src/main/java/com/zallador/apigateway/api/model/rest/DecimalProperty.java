/*
 * Number property; type is set to "number" first, then the format if one is given.
 */
package com.zallador.apigateway.api.model.rest;

/**
 * A number property.
 */
public class DecimalProperty extends AbstractNumericProperty {

	public DecimalProperty() {
		setType("number");
	}

	public DecimalProperty(String format) {
		this();
		setFormat(format);
	}
}
