/*
 * Boolean property with an optional default and list of allowed values; the constructors set type
 * to "boolean".
 */
package com.zallador.apigateway.api.model.rest;

import java.util.List;

/**
 * A boolean property.
 */
public class BooleanProperty extends AbstractProperty {

	private Boolean _default;
	private List<Boolean> _enum;

	public BooleanProperty() {
		setType("boolean");
	}

	public BooleanProperty(Object defaultValue) {
		this();
		// Parses the default from its text form: "true" in any letter case gives true, any other
		// text gives false, and null stays null.
		this._default = defaultValue == null ? null : Boolean.valueOf(defaultValue.toString());
	}

	public Boolean getDefault() {
		return _default;
	}

	public void setDefault(Boolean _default) {
		this._default = _default;
	}

	public List<Boolean> getEnum() {
		return _enum;
	}

	public void setEnum(List<Boolean> _enum) {
		this._enum = _enum;
	}
}
