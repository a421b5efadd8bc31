package com.zallador.apigateway.api.model.rest.openapi.schema;

/**
 * An object schema whose values all have one schema (its additional properties).
 */
public class MapSchema extends Schema<Object> {

	public MapSchema() {
		setType("object");
	}
}
