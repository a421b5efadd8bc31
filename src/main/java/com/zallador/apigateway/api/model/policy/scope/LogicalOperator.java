package com.zallador.apigateway.api.model.policy.scope;

/**
 * How the conditions of a scope are joined.
 */
public enum LogicalOperator {
	AND, OR
}
