package com.zallador.apigateway.api.model.rest;

/**
 * A property that points at a definition, e.g. "#/definitions/Pet".
 */
public class RefProperty extends AbstractProperty {

	private String $ref;

	public RefProperty() {
		setType("ref");
	}

	public RefProperty(String ref) {
		this();
		this.$ref = ref;
	}

	public String get$ref() {
		return $ref;
	}

	public void set$ref(String $ref) {
		this.$ref = $ref;
	}

	/**
	 * The name of the definition pointed at: the part after the last '/'.
	 */
	public String getSimpleRef() {
		return $ref == null ? null : $ref.substring($ref.lastIndexOf('/') + 1);
	}
}
