/*
 * An integer schema with format int32. Cast keeps Number defaults as they are and parses text,
 * e.g. "42" into Long 42.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

/**
 * An integer schema.
 */
public class IntegerSchema extends Schema<Number> {

	public IntegerSchema() {
		setType("integer");
		setFormat("int32");
	}

	@Override
	protected Number cast(Object value) {
		return value == null || value instanceof Number ? (Number) value : Long.valueOf(value.toString());
	}
}
