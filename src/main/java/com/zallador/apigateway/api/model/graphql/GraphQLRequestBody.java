/*
 * Holds a GraphQL request as its query text, an optional operation name and a variables map. It is
 * built either empty and filled through setters, or all at once through the three-argument
 * constructor.
 */
package com.zallador.apigateway.api.model.graphql;

import java.util.Map;

/**
 * A GraphQL request: the query, the operation and the variables.
 */
public class GraphQLRequestBody {

	private String query;
	private String operationName;
	private Map<String, Object> variables;

	public GraphQLRequestBody() {
	}

	/**
	 * Stores the three arguments as given, null included, and keeps the caller's variables map
	 * rather than a copy.
	 */
	public GraphQLRequestBody(String query, String operationName, Map<String, Object> variables) {
		this.query = query;
		this.operationName = operationName;
		this.variables = variables;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}
}
