/*
 * Sets the schema type to "string" and casts any non-null value to its toString text; null stays
 * null.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

/**
 * A string schema.
 */
public class StringSchema extends Schema<String> {

	public StringSchema() {
		setType("string");
	}

	@Override
	protected String cast(Object value) {
		return value == null ? null : value.toString();
	}
}
