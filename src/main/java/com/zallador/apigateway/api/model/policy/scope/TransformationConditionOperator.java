package com.zallador.apigateway.api.model.policy.scope;

/**
 * The comparisons of a transformation condition: of a variable with a value, or of its presence.
 */
public enum TransformationConditionOperator {
	equals, equalsIgnoreCase, notEquals, notEqualsIgnoreCase, contains, notContains, greaterThan, lesserThan,
	exists, notExists, range
}
