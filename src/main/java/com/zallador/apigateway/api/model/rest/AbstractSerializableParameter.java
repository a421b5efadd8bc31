/*
 * Describes a parameter that holds a simple value or an array of them. It adds a type, format,
 * item schema, default, allowed values, and numeric, length, array-size, pattern and uniqueness
 * constraints. It extends the Parameter class in openapi.parameter rather than AbstractParameter,
 * so the location, name and other shared fields come from that class. The path, header, cookie and
 * form subclasses only set the location in their constructors. Every constraint is a nullable
 * wrapper, so an unset constraint stays null.
 */
package com.zallador.apigateway.api.model.rest;

import java.math.BigDecimal;
import java.util.List;

/**
 * A parameter with a simple value (query, path, header, cookie, form) in the OpenAPI 2 form.
 */
public abstract class AbstractSerializableParameter extends com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter {

	private String type;
	private String format;
	private Property items;
	/**
	 * The leading underscores keep these fields clear of the Java keywords default and enum. The
	 * getters and setters expose them under the bean names default and enum.
	 */
	private String _default;
	private List<String> _enum;
	private BigDecimal minimum;
	private BigDecimal maximum;
	/**
	 * Flags saying whether minimum and maximum are themselves excluded; they are not bounds of
	 * their own.
	 */
	private Boolean exclusiveMinimum;
	private Boolean exclusiveMaximum;
	/**
	 * minItems and maxItems bound the length of an array, while minLength and maxLength bound the
	 * length of a string; null means no bound.
	 */
	private Integer minItems;
	private Integer maxItems;
	private Integer minLength;
	private Integer maxLength;
	private String pattern;
	private Boolean uniqueItems;
	/**
	 * Null means no divisor rule; with 0.5, the value 1.5 fits and 1.25 does not.
	 */
	private BigDecimal multipleOf;
	private Boolean readOnly;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public Property getItems() {
		return items;
	}

	public void setItems(Property items) {
		this.items = items;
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

	public BigDecimal getMinimum() {
		return minimum;
	}

	public void setMinimum(BigDecimal minimum) {
		this.minimum = minimum;
	}

	public BigDecimal getMaximum() {
		return maximum;
	}

	public void setMaximum(BigDecimal maximum) {
		this.maximum = maximum;
	}

	public Boolean isExclusiveMinimum() {
		return exclusiveMinimum;
	}

	public void setExclusiveMinimum(Boolean exclusiveMinimum) {
		this.exclusiveMinimum = exclusiveMinimum;
	}

	public Boolean isExclusiveMaximum() {
		return exclusiveMaximum;
	}

	public void setExclusiveMaximum(Boolean exclusiveMaximum) {
		this.exclusiveMaximum = exclusiveMaximum;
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

	public Boolean isUniqueItems() {
		return uniqueItems;
	}

	public void setUniqueItems(Boolean uniqueItems) {
		this.uniqueItems = uniqueItems;
	}

	public BigDecimal getMultipleOf() {
		return multipleOf;
	}

	public void setMultipleOf(BigDecimal multipleOf) {
		this.multipleOf = multipleOf;
	}

	public Boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}
}
