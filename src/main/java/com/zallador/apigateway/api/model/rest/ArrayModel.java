/*
 * Model for an array schema. The constructor sets type to "array", which is also the name under
 * which Model reads this class from JSON. The class adds an element schema and size bounds.
 */
package com.zallador.apigateway.api.model.rest;

/**
 * A model of type array.
 */
public class ArrayModel extends AbstractModel {

	private Property items;
	private Integer minItems;
	private Integer maxItems;

	public ArrayModel() {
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
}
