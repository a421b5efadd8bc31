package com.zallador.apigateway.api.model.rest;

/**
 * A string property of format date-time.
 */
public class DateTimeProperty extends StringProperty {

	public DateTimeProperty() {
		setFormat("date-time");
	}
}
