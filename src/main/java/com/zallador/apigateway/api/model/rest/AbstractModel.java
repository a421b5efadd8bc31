/*
 * Base for schema models, holding the fields that every Model exposes: type, title, description,
 * example, external docs, named properties and vendor extensions. Subclasses such as ArrayModel
 * set type in their constructors. The class-level inclusion rule leaves any null field out of the
 * JSON.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.Map;

/**
 * The fields all models share.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class AbstractModel implements Model {

	private String type;
	private String title;
	private String description;
	/**
	 * Typed Object so it can hold any JSON value, such as a string, number or nested object.
	 */
	private Object example;
	private Object externalDocs;
	/**
	 * Keyed by property name; the setter stores the given map itself, not a copy.
	 */
	private Map<String, Property> properties;
	private Map<String, Object> vendorExtensions;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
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

	public Object getExternalDocs() {
		return externalDocs;
	}

	public void setExternalDocs(Object externalDocs) {
		this.externalDocs = externalDocs;
	}

	public Map<String, Property> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Property> properties) {
		this.properties = properties;
	}

	public Map<String, Object> getVendorExtensions() {
		return vendorExtensions;
	}

	public void setVendorExtensions(Map<String, Object> vendorExtensions) {
		this.vendorExtensions = vendorExtensions;
	}
}
