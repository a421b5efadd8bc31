/*
 * An object schema, the class Jackson picks for JSON whose type is "object".
 */
package com.zallador.apigateway.api.model.rest.openapi.schema;

/**
 * An object schema.
 */
public class ObjectSchema extends Schema<Object> {

	public ObjectSchema() {
		setType("object");
	}
}
