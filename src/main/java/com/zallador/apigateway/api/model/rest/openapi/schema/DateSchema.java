package com.zallador.apigateway.api.model.rest.openapi.schema;

/**
 * A string schema of format date.
 */
public class DateSchema extends Schema<String> {

	public DateSchema() {
		setType("string");
		setFormat("date");
	}
}
