package com.zallador.apigateway.api.model.rest;

/**
 * A property kept as its raw schema text; its type is the class's simple name.
 */
public class StringSchemaProperty extends AbstractProperty {

	private String schema;

	public StringSchemaProperty() {
		setType("StringSchemaProperty");
	}

	public StringSchemaProperty(String schema) {
		this();
		this.schema = schema;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}
}
