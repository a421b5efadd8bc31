package com.zallador.apigateway.api.model.rest.openapi.component;

import com.zallador.apigateway.api.model.rest.openapi.Components;
import com.zallador.apigateway.api.model.rest.openapi.parameter.MediaType;
import java.util.Map;

/**
 * A response of an OpenAPI 3 operation: its content per media type and its headers.
 */
public class ApiResponse {

	private String description;
	private Map<String, MediaType> content;
	private Map<String, Header> headersV3;
	private String $ref;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Map<String, MediaType> getContent() {
		return content;
	}

	public void setContent(Map<String, MediaType> content) {
		this.content = content;
	}

	public Map<String, Header> getHeadersV3() {
		return headersV3;
	}

	public void setHeadersV3(Map<String, Header> headersV3) {
		this.headersV3 = headersV3;
	}

	public String get$ref() {
		return $ref;
	}

	public void set$ref(String $ref) {
		this.$ref = $ref;
	}

	/**
	 * This apiResponse, or the component it points at ("#/components/responses/Name"); null when the reference does not
	 * resolve.
	 */
	public ApiResponse resolveApiResponse(Components components) {
		String ref = get$ref();
		if (ref == null || ref.isEmpty()) {
			return this;
		}
		if (!ref.startsWith("#/components/responses/") || components == null || components.getResponses() == null) {
			return null;
		}
		return components.getResponses().get(ref.substring("#/components/responses/".length()));
	}
}
