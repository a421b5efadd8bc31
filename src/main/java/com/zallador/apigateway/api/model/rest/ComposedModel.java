/*
 * Model built from other models through allOf, anyOf and oneOf lists. The constructor sets type to
 * "composed", the name under which Model reads this class from JSON. Each list stays null until
 * set.
 */
package com.zallador.apigateway.api.model.rest;

import java.util.List;

/**
 * A model composed of others (allOf, anyOf, oneOf).
 */
public class ComposedModel extends AbstractModel {

	private List<Model> allOf;
	private List<Model> anyOf;
	private List<Model> oneOf;

	public ComposedModel() {
		setType("composed");
	}

	public List<Model> getAllOf() {
		return allOf;
	}

	public void setAllOf(List<Model> allOf) {
		this.allOf = allOf;
	}

	public List<Model> getAnyOf() {
		return anyOf;
	}

	public void setAnyOf(List<Model> anyOf) {
		this.anyOf = anyOf;
	}

	public List<Model> getOneOf() {
		return oneOf;
	}

	public void setOneOf(List<Model> oneOf) {
		this.oneOf = oneOf;
	}
}
