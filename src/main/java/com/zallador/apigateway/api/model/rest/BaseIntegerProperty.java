/*
 * Integer property; type is set to "integer" first, then the format if one is given.
 */
package com.zallador.apigateway.api.model.rest;

/**
 * An integer property.
 */
public class BaseIntegerProperty extends AbstractNumericProperty {

	public BaseIntegerProperty() {
		setType("integer");
	}

	public BaseIntegerProperty(String format) {
		this();
		setFormat(format);
	}
}
