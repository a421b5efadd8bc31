/*
 * Stand-in for the host OAuth store's scope record: a scope name mapped to its values.
 */
package com.zallador.is.oauth.config;

import java.util.Arrays;
import java.util.List;

public class Scope {

	private String name;
	private String description;
	private List<String> values;
	private boolean update;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	/**
	 * Same as setValues(List), for callers that hold the values as an array.
	 */
	public void setValues(String[] values) {
		this.values = values == null ? null : Arrays.asList(values);
	}

	/**
	 * Marks the record as one read back from the store (stored again as an update).
	 */
	public void setUpdate(boolean update) {
		this.update = update;
	}
}
