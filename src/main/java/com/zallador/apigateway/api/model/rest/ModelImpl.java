/*
 * Model for a schema given inline. It is also the class Model falls back to when the "type" name
 * is missing or not mapped to a subclass. Beyond the shared model fields it holds a name, format,
 * required property names, additional properties, xml, a default, enum values, a uniqueness flag
 * and numeric bounds. It sets no type itself, so type comes from the input or a setter.
 */
package com.zallador.apigateway.api.model.rest;

import java.math.BigDecimal;
import java.util.List;

/**
 * A model given inline: an object (or plain typed) schema.
 */
public class ModelImpl extends AbstractModel {

	private String name;
	private String format;
	private List<String> required;
	private Object additionalProperties;
	private Object xml;
	private Object defaultValue;
	/**
	 * Primitive, so it defaults to false and is always written to JSON, unlike the nullable fields
	 * beside it.
	 */
	private boolean uniqueItems;
	private List<String> _enum;
	private BigDecimal minimum;
	private BigDecimal maximum;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public List<String> getRequired() {
		return required;
	}

	public void setRequired(List<String> required) {
		this.required = required;
	}

	public Object getAdditionalProperties() {
		return additionalProperties;
	}

	public void setAdditionalProperties(Object additionalProperties) {
		this.additionalProperties = additionalProperties;
	}

	public Object getXml() {
		return xml;
	}

	public void setXml(Object xml) {
		this.xml = xml;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean getUniqueItems() {
		return uniqueItems;
	}

	public void setUniqueItems(boolean uniqueItems) {
		this.uniqueItems = uniqueItems;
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
}
