package com.zallador.apigateway.api.model.rest;

/**
 * A string property of format date.
 */
public class DateProperty extends AbstractProperty {

	public DateProperty() {
		setType("string");
		setFormat("date");
	}
}
