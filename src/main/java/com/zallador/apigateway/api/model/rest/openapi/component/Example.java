package com.zallador.apigateway.api.model.rest.openapi.component;

import com.zallador.apigateway.api.model.rest.openapi.Components;

/**
 * An example value, given inline or as a reference to a component.
 */
public class Example {

	private Object value;
	private String $ref;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String get$ref() {
		return $ref;
	}

	public void set$ref(String $ref) {
		this.$ref = $ref;
	}

	/**
	 * This example, or the component it points at ("#/components/examples/Name"); null when the reference does not
	 * resolve.
	 */
	public Example resolveExample(Components components) {
		String ref = get$ref();
		if (ref == null || ref.isEmpty()) {
			return this;
		}
		if (!ref.startsWith("#/components/examples/") || components == null || components.getExamples() == null) {
			return null;
		}
		return components.getExamples().get(ref.substring("#/components/examples/".length()));
	}
}
