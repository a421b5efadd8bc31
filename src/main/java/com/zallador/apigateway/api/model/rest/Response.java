/*
 * Adds OpenAPI 2 data to an OpenAPI 3 response: schemas and examples keyed by media type, and
 * property headers keyed by name, next to the inherited content and headersV3 maps. Each add
 * method creates its LinkedHashMap on first use, so entries keep insertion order. Until an entry
 * is added the map stays null, and NON_NULL leaves it out of the JSON. Adding under an existing
 * key replaces the earlier entry.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.rest.openapi.component.ApiResponse;
import com.zallador.apigateway.api.model.rest.openapi.component.Header;
import com.zallador.apigateway.api.model.rest.openapi.parameter.MediaType;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A response of an operation: the OpenAPI 3 content and headers, and the OpenAPI 2 schemas,
 * examples and headers per media type.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Response extends ApiResponse {

	private Map<String, Property> schema;
	private Map<String, Object> examples;
	private Map<String, Property> headers;

	public Map<String, Property> getSchema() {
		return schema;
	}

	public void setSchema(Map<String, Property> schema) {
		this.schema = schema;
	}

	public Map<String, Object> getExamples() {
		return examples;
	}

	public void setExamples(Map<String, Object> examples) {
		this.examples = examples;
	}

	public Map<String, Property> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, Property> headers) {
		this.headers = headers;
	}

	public void addSchema(String mediaType, Property property) {
		if (schema == null) {
			schema = new LinkedHashMap<>();
		}
		schema.put(mediaType, property);
	}

	public void addExample(String mediaType, Object example) {
		if (examples == null) {
			examples = new LinkedHashMap<>();
		}
		examples.put(mediaType, example);
	}

	public void addHeader(String name, Property property) {
		if (headers == null) {
			headers = new LinkedHashMap<>();
		}
		headers.put(name, property);
	}

	/**
	 * Goes through the inherited getter and setter, so the entry lands in the same map getContent
	 * returns; addHeaderV3 does the same for getHeadersV3.
	 */
	public void addContent(String mediaType, MediaType content) {
		if (getContent() == null) {
			setContent(new LinkedHashMap<>());
		}
		getContent().put(mediaType, content);
	}

	public void addHeaderV3(String name, Header header) {
		if (getHeadersV3() == null) {
			setHeadersV3(new LinkedHashMap<>());
		}
		getHeadersV3().put(name, header);
	}
}
