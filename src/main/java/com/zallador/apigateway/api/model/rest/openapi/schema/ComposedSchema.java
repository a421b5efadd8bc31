/*
 * A schema that combines others through the allOf, anyOf and oneOf lists, each null until set. It
 * sets no type itself, so its type is whatever a caller or deserializer assigns.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

import java.util.List;

/**
 * A schema composed of others (allOf, anyOf, oneOf).
 */
public class ComposedSchema extends Schema<Object> {

	private List<Schema> allOf;
	private List<Schema> anyOf;
	private List<Schema> oneOf;

	public List<Schema> getAllOf() {
		return allOf;
	}

	public void setAllOf(List<Schema> allOf) {
		this.allOf = allOf;
	}

	public List<Schema> getAnyOf() {
		return anyOf;
	}

	public void setAnyOf(List<Schema> anyOf) {
		this.anyOf = anyOf;
	}

	public List<Schema> getOneOf() {
		return oneOf;
	}

	public void setOneOf(List<Schema> oneOf) {
		this.oneOf = oneOf;
	}
}
