/*
 * A boolean schema. Cast turns a default's text into a Boolean: "TRUE" gives true, and any other
 * text gives false.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

/**
 * A boolean schema.
 */
public class BooleanSchema extends Schema<Boolean> {

	public BooleanSchema() {
		setType("boolean");
	}

	@Override
	protected Boolean cast(Object value) {
		return value == null ? null : Boolean.valueOf(value.toString());
	}
}
