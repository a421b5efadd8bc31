/*
 * Describes one HTTP operation of a resource: tags, parameters, consumed and produced media types,
 * a request body, responses keyed by status code, and callbacks. Parameters can be filtered by
 * location through the helper shared with Path. Responses can be looked up by code, with an
 * optional fall-back to the "default" entry.
 */
package com.zallador.apigateway.api.model.rest;

import com.zallador.apigateway.api.model.rest.openapi.component.Callback;
import com.zallador.apigateway.api.model.rest.openapi.parameter.RequestBody;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An operation (an HTTP method) of a REST resource.
 */
public class Operation extends ScopableObject {

	private List<String> tags;
	private List<Parameter> parameters;
	private List<String> consumes;
	private List<String> produces;
	private RequestBody requestBody;
	private Map<String, Response> responses;
	private Map<String, Callback> callbacks;

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	public List<String> getConsumes() {
		return consumes;
	}

	public void setConsumes(List<String> consumes) {
		this.consumes = consumes;
	}

	public List<String> getProduces() {
		return produces;
	}

	public void setProduces(List<String> produces) {
		this.produces = produces;
	}

	public RequestBody getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(RequestBody requestBody) {
		this.requestBody = requestBody;
	}

	/**
	 * Declares IOException although it only returns the field, so callers must catch or declare
	 * it.
	 */
	public Map<String, Response> getResponses() throws IOException {
		return responses;
	}

	public void setResponses(Map<String, Response> responses) {
		this.responses = responses;
	}

	public Map<String, Callback> getCallbacks() {
		return callbacks;
	}

	public void setCallbacks(Map<String, Callback> callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * The parameters given in the location (query, path, header, cookie, formData, body); never null.
	 */
	public List<Parameter> getParameters(String in) {
		// Because this delegates to Path.filterParameters, a null list gives an empty list and a
		// null location matches nothing.
		return Path.filterParameters(parameters, in);
	}

	/**
	 * The response for the status code; with useDefault, the "default" response when the code has
	 * none.
	 */
	public Response getResponse(String code, boolean useDefault) throws IOException {
		if (responses == null) {
			return null;
		}
		// Example: with responses for "200" and "default", code "404" gives null when useDefault
		// is false. With useDefault true it gives the "default" response instead.
		Response response = responses.get(code);
		if (response == null && useDefault) {
			response = responses.get("default");
		}
		return response;
	}
}
