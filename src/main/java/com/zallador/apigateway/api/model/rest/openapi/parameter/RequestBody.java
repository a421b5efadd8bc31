/*
 * Describes an OpenAPI 3 request body, either as content per media type with a description and a
 * required flag, or as a reference to a named component that resolveRequestBody follows.
 */
package com.zallador.apigateway.api.model.rest.openapi.parameter;

import com.zallador.apigateway.api.model.rest.openapi.Components;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The body of an OpenAPI 3 request: its content per media type.
 */
public class RequestBody {

	private String description;
	private Boolean required;
	private Map<String, MediaType> content;
	private String $ref;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public Map<String, MediaType> getContent() {
		return content;
	}

	public void setContent(Map<String, MediaType> content) {
		this.content = content;
	}

	public String get$ref() {
		return $ref;
	}

	public void set$ref(String $ref) {
		this.$ref = $ref;
	}

	/**
	 * Takes a primitive and returns this for chaining, so a flag set this way is never null,
	 * unlike one set through setRequired.
	 */
	public RequestBody required(boolean required) {
		this.required = required;
		return this;
	}

	/**
	 * Creates the LinkedHashMap on first use so media types keep insertion order; a repeated media
	 * type replaces its earlier entry.
	 */
	public void addContent(String mediaType, MediaType mediaTypeContent) {
		if (content == null) {
			content = new LinkedHashMap<>();
		}
		content.put(mediaType, mediaTypeContent);
	}

	/**
	 * This requestBody, or the component it points at ("#/components/requestBodies/Name"); null when the reference does not
	 * resolve.
	 */
	public RequestBody resolveRequestBody(Components components) {
		String ref = get$ref();
		if (ref == null || ref.isEmpty()) {
			return this;
		}
		// Yields null for references into other sections, or when components or its requestBodies
		// map is absent. "#/components/requestBodies/Pet" looks up "Pet", and an unknown name also
		// gives null.
		if (!ref.startsWith("#/components/requestBodies/") || components == null || components.getRequestBodies() == null) {
			return null;
		}
		return components.getRequestBodies().get(ref.substring("#/components/requestBodies/".length()));
	}
}
