/*
 * Property for an array schema. The constructor sets type to "array", the name Property uses to
 * pick this class from JSON. The class adds an element schema, size bounds and a uniqueness flag.
 */
package com.zallador.apigateway.api.model.rest;

/**
 * An array property.
 */
public class ArrayProperty extends AbstractProperty {

	private Property items;
	private Integer minItems;
	private Integer maxItems;
	private Boolean uniqueItems;

	public ArrayProperty() {
		setType("array");
	}

	public Property getItems() {
		return items;
	}

	public void setItems(Property items) {
		this.items = items;
	}

	public Integer getMinItems() {
		return minItems;
	}

	public void setMinItems(Integer minItems) {
		this.minItems = minItems;
	}

	public Integer getMaxItems() {
		return maxItems;
	}

	public void setMaxItems(Integer maxItems) {
		this.maxItems = maxItems;
	}

	public Boolean getUniqueItems() {
		return uniqueItems;
	}

	public void setUniqueItems(Boolean uniqueItems) {
		this.uniqueItems = uniqueItems;
	}
}
