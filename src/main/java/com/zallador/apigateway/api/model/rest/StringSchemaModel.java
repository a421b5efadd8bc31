package com.zallador.apigateway.api.model.rest;

/**
 * A model kept as its raw schema text; its type is the class's simple name.
 */
public class StringSchemaModel extends AbstractModel {

	private String schema;

	public StringSchemaModel() {
		setType("StringSchemaModel");
	}

	public StringSchemaModel(String schema) {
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
