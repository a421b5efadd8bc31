/*
 * A property that sets its type to "string" on construction and carries a default, allowed values,
 * length bounds and a pattern.
 */
package com.zallador.apigateway.api.model.rest;

import java.util.List;

/**
 * A string property.
 */
public class StringProperty extends AbstractProperty {

	private String _default;
	private List<String> _enum;
	private Integer minLength;
	private Integer maxLength;
	private String pattern;

	public StringProperty() {
		setType("string");
	}

	public StringProperty(String format, Object defaultValue) {
		// Calls this() first, so the type is set before the format.
		this();
		setFormat(format);
		// Any default object is stored as its text, e.g. Integer 5 becomes "5"; a null default
		// stays null.
		this._default = defaultValue == null ? null : defaultValue.toString();
	}

	public String getDefault() {
		return _default;
	}

	public void setDefault(String _default) {
		this._default = _default;
	}

	public List<String> getEnum() {
		return _enum;
	}

	public void setEnum(List<String> _enum) {
		this._enum = _enum;
	}

	public Integer getMinLength() {
		return minLength;
	}

	public void setMinLength(Integer minLength) {
		this.minLength = minLength;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
}
