/*
 * Object property with its own named property schemas. The constructor sets type to "object", the
 * name Property uses to pick this class from JSON.
 */
package com.zallador.apigateway.api.model.rest;

import java.util.Map;

/**
 * An object property with its own properties.
 */
public class ObjectProperty extends AbstractProperty {

	private Map<String, Property> properties;

	public ObjectProperty() {
		setType("object");
	}

	public Map<String, Property> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Property> properties) {
		this.properties = properties;
	}
}
