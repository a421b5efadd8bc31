/*
 * A number schema. Cast parses a default's text into a BigDecimal, e.g. "1.50" keeps scale two,
 * while non-numeric text throws NumberFormatException.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

import java.math.BigDecimal;

/**
 * A number schema.
 */
public class NumberSchema extends Schema<BigDecimal> {

	public NumberSchema() {
		setType("number");
	}

	@Override
	protected BigDecimal cast(Object value) {
		return value == null ? null : new BigDecimal(value.toString());
	}
}
