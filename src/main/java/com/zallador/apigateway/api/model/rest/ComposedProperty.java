/*
 * Property built from other properties through allOf, anyOf and oneOf lists. The constructor sets
 * type to "composed", the name Property uses to pick this class from JSON. Each list stays null
 * until set.
 */
package com.zallador.apigateway.api.model.rest;

import java.util.List;

/**
 * A property composed of others (allOf, anyOf, oneOf).
 */
public class ComposedProperty extends AbstractProperty {

	private List<Property> allOf;
	private List<Property> anyOf;
	private List<Property> oneOf;

	public ComposedProperty() {
		setType("composed");
	}

	public List<Property> getAllOf() {
		return allOf;
	}

	public void setAllOf(List<Property> allOf) {
		this.allOf = allOf;
	}

	public List<Property> getAnyOf() {
		return anyOf;
	}

	public void setAnyOf(List<Property> anyOf) {
		this.anyOf = anyOf;
	}

	public List<Property> getOneOf() {
		return oneOf;
	}

	public void setOneOf(List<Property> oneOf) {
		this.oneOf = oneOf;
	}
}
