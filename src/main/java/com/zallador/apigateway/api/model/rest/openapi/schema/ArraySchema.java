/*
 * An array schema, typed "array" on construction. Items holds the element schema, and items() sets
 * it and returns this for chaining.
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

/**
 * An array schema.
 */
public class ArraySchema extends Schema<Object> {

	private Schema<?> items;

	public ArraySchema() {
		setType("array");
	}

	public Schema<?> getItems() {
		return items;
	}

	public void setItems(Schema<?> items) {
		this.items = items;
	}

	public ArraySchema items(Schema<?> items) {
		this.items = items;
		return this;
	}
}
