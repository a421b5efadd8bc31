package com.zallador.apigateway.api.model.rest;

/**
 * An object property whose values all have one schema.
 */
public class MapProperty extends AbstractProperty {

	private Property additionalProperties;

	public MapProperty() {
		setType("object");
	}

	public Property getAdditionalProperties() {
		return additionalProperties;
	}

	public void setAdditionalProperties(Property additionalProperties) {
		this.additionalProperties = additionalProperties;
	}
}
