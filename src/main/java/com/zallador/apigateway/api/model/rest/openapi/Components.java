/*
 * Gathers the named, reusable parts of an OpenAPI 3 definition, one map per kind, each null until
 * its setter is called. The resolve methods of Schema, ApiResponse, Parameter, Example,
 * RequestBody and Header look references up here. For example, "#/components/headers/X-Trace" is
 * found as key "X-Trace" in the headers map, and a missing map makes the reference resolve to
 * null. Maps are stored and returned as given, so changes made through a getter's result show up
 * in this object.
 */
package com.zallador.apigateway.api.model.rest.openapi;

import com.zallador.apigateway.api.model.rest.openapi.component.ApiResponse;
import com.zallador.apigateway.api.model.rest.openapi.component.Callback;
import com.zallador.apigateway.api.model.rest.openapi.component.Example;
import com.zallador.apigateway.api.model.rest.openapi.component.Header;
import com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import java.util.Map;

/**
 * The reusable parts of an OpenAPI 3 definition, each by name.
 */
public class Components {

	private Map<String, Schema> schemas;
	private Map<String, ApiResponse> responses;
	private Map<String, Parameter> parameters;
	private Map<String, Example> examples;
	private Map<String, RequestBody> requestBodies;
	private Map<String, Header> headers;
	/**
	 * Callbacks are kept by name like the other kinds, but none of the resolve methods in these
	 * classes reads this map.
	 */
	private Map<String, Callback> callbacks;

	public Map<String, Schema> getSchemas() {
		return schemas;
	}

	public void setSchemas(Map<String, Schema> schemas) {
		this.schemas = schemas;
	}

	public Map<String, ApiResponse> getResponses() {
		return responses;
	}

	public void setResponses(Map<String, ApiResponse> responses) {
		this.responses = responses;
	}

	public Map<String, Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Parameter> parameters) {
		this.parameters = parameters;
	}

	public Map<String, Example> getExamples() {
		return examples;
	}

	public void setExamples(Map<String, Example> examples) {
		this.examples = examples;
	}

	public Map<String, RequestBody> getRequestBodies() {
		return requestBodies;
	}

	public void setRequestBodies(Map<String, RequestBody> requestBodies) {
		this.requestBodies = requestBodies;
	}

	public Map<String, Header> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, Header> headers) {
		this.headers = headers;
	}

	public Map<String, Callback> getCallbacks() {
		return callbacks;
	}

	public void setCallbacks(Map<String, Callback> callbacks) {
		this.callbacks = callbacks;
	}
}
