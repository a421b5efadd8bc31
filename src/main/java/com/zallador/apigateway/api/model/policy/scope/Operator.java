package com.zallador.apigateway.api.model.policy.scope;

/**
 * The comparisons a scope attribute can make.
 */
public enum Operator {
	EQUALS, NOT_EQUALS, CONTAINS, NOT_CONTAINS, STARTS_WITH, NOT_STARTS_WITH, ENDS_WITH, GREATER_THAN, LESS_THAN
}
