/*
 * Base for the schema property types, implementing Property with plain getters and setters.
 * Subclasses set type, and sometimes format, in their constructors. The class-level rule drops
 * null fields from the JSON, and required has a stricter rule so that false is dropped too.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Map;

/**
 * The fields all properties share.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class AbstractProperty implements Property {

	private String name;
	private String type;
	private String format;
	private String title;
	private String description;
	private Object example;
	private Object xml;
	/**
	 * Primitive, so it is never null; without the NON_DEFAULT rule on its getter it would be
	 * written as false on every property.
	 */
	private boolean required;
	private Boolean readOnly;
	private Map<String, Object> vendorExtensions;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Object getExample() {
		return example;
	}

	public void setExample(Object example) {
		this.example = example;
	}

	public Object getXml() {
		return xml;
	}

	public void setXml(Object xml) {
		this.xml = xml;
	}

	/**
	 * Written to JSON only when true.
	 */
	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	public boolean getRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * The getter returns a Boolean wrapper rather than a primitive boolean, and Jackson does not
	 * pick up is-getters of the wrapper type by name alone. The annotation makes it serialize as
	 * readOnly.
	 */
	@JsonProperty("readOnly")
	public Boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}

	public Map<String, Object> getVendorExtensions() {
		return vendorExtensions;
	}

	public void setVendorExtensions(Map<String, Object> vendorExtensions) {
		this.vendorExtensions = vendorExtensions;
	}
}
