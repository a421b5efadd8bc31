/*
 * Stand-in for the host OAuth store's scope record: a scope name mapped to its values.
 */
package com.zallador.is.oauth.config;

public class Scope {

	private String name;
	private String description;
	private String[] values;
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

	public String[] getValues() {
		return values;
	}

	public void setValues(String[] values) {
		this.values = values;
	}

	/**
	 * Marks the record as one read back from the store (stored again as an update).
	 */
	public void setUpdate(boolean update) {
		this.update = update;
	}
}
