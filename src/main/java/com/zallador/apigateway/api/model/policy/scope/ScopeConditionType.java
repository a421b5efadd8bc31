package com.zallador.apigateway.api.model.policy.scope;

/**
 * What a scope condition filters on.
 */
public enum ScopeConditionType {
	API, HTTP_METHOD
}
