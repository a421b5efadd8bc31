/*
 * Stand-in for the host event bus's field definition builder; a field is its name and type
 * descriptor.
 */
package com.zallador.events.type;

import java.util.AbstractMap;
import java.util.Map;

public class FieldDefinitionBuilder {

	private String name;
	private String type;

	public FieldDefinitionBuilder setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * @param type
	 *            a descriptor from {@link TypeDescriptorFactory}
	 */
	public FieldDefinitionBuilder setType(String type) {
		this.type = type;
		return this;
	}

	public Map.Entry<String, String> build() {
		return new AbstractMap.SimpleImmutableEntry<String, String>(name, type);
	}

	public FieldDefinitionBuilder reset() {
		name = null;
		type = null;
		return this;
	}
}
