/*
 * Base for the parameter types, holding where a parameter is given, its name, description,
 * required and empty-value flags, access, a $ref and vendor extensions. Subclasses fix the
 * location in their constructors; for example, BodyParameter sets "body". The class-level rule
 * omits null fields from the JSON.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.Map;

/**
 * The fields all parameters share.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class AbstractParameter implements Parameter {

	private String in;
	private String name;
	private String description;
	/**
	 * required and allowEmptyValue are primitives, so they default to false and, never being null,
	 * are always written despite the NON_NULL rule.
	 */
	private boolean required;
	private String access;
	private boolean allowEmptyValue;
	private String $ref;
	private Map<String, Object> vendorExtensions;

	public String getIn() {
		return in;
	}

	public void setIn(String in) {
		this.in = in;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean getRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	public boolean isAllowEmptyValue() {
		return allowEmptyValue;
	}

	public void setAllowEmptyValue(boolean allowEmptyValue) {
		this.allowEmptyValue = allowEmptyValue;
	}

	public String get$ref() {
		return $ref;
	}

	public void set$ref(String $ref) {
		this.$ref = $ref;
	}

	public Map<String, Object> getVendorExtensions() {
		return vendorExtensions;
	}

	public void setVendorExtensions(Map<String, Object> vendorExtensions) {
		this.vendorExtensions = vendorExtensions;
	}
}
