/*
 * Stand-in for the host event bus's annotation builder; an annotation is its type and values.
 */
package com.zallador.events.type.annotation;

import java.util.LinkedHashMap;
import java.util.Map;

public class AnnotationBuilder {

	private final AnnotationType type;
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	AnnotationBuilder(AnnotationType type) {
		this.type = type;
	}

	public AnnotationBuilder setValue(String name, String value) {
		values.put(name, value);
		return this;
	}

	/**
	 * @return the annotation: the type name and a copy of the values
	 */
	public Map.Entry<String, Map<String, String>> build() {
		return new java.util.AbstractMap.SimpleImmutableEntry<String, Map<String, String>>(type.getName(),
				new LinkedHashMap<String, String>(values));
	}
}
