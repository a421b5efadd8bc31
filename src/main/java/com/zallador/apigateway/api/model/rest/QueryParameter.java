/*
 * A parameter whose location is set to "query" when it is constructed.
 */
package com.zallador.apigateway.api.model.rest;

/**
 * A query parameter.
 */
public class QueryParameter extends AbstractSerializableParameter {

	public QueryParameter() {
		setIn("query");
	}
}
