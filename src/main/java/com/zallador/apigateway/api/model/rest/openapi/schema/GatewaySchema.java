package com.zallador.apigateway.api.model.rest.openapi.schema;

/**
 * A schema kept as its raw text, e.g. one that does not parse as JSON.
 */
public class GatewaySchema extends Schema<Object> {

	private String schema;

	public GatewaySchema() {
	}

	public GatewaySchema(String schema) {
		this.schema = schema;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
}
