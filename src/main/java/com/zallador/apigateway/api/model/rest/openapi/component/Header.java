/*
 * Describes a response header either inline, through a schema or content map plus an example, or
 * as a reference to a named header component that resolveHeader follows. Every field is a nullable
 * wrapper, so required may be null as well as true or false.
 */
package com.zallador.apigateway.api.model.rest.openapi.component;

import com.zallador.apigateway.api.model.rest.openapi.Components;
import com.zallador.apigateway.api.model.rest.openapi.parameter.MediaType;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import java.util.Map;

/**
 * A header of an OpenAPI 3 response.
 */
public class Header {

	private String description;
	private Boolean required;
	private Schema schema;
	private Map<String, MediaType> content;
	private Object example;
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

	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	public Map<String, MediaType> getContent() {
		return content;
	}

	public void setContent(Map<String, MediaType> content) {
		this.content = content;
	}

	public Object getExample() {
		return example;
	}

	public void setExample(Object example) {
		this.example = example;
	}

	public String get$ref() {
		return $ref;
	}

	public void set$ref(String $ref) {
		this.$ref = $ref;
	}

	/**
	 * This header, or the component it points at ("#/components/headers/Name"); null when the reference does not
	 * resolve.
	 */
	public Header resolveHeader(Components components) {
		String ref = get$ref();
		if (ref == null || ref.isEmpty()) {
			return this;
		}
		// Yields null for a reference into another section, e.g. "#/components/schemas/Id", or
		// when no components or no headers map is given.
		if (!ref.startsWith("#/components/headers/") || components == null || components.getHeaders() == null) {
			return null;
		}
		// Strips the prefix, so "#/components/headers/X-Rate" looks up "X-Rate". A missing key
		// also gives null, and a found header that itself has a $ref is returned without following
		// it.
		return components.getHeaders().get(ref.substring("#/components/headers/".length()));
	}
}
