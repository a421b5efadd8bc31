package com.zallador.apigateway.api.model.policy.scope;

/**
 * The comparisons of a transformation condition besides the variable comparisons.
 */
public enum TransformationConditionOperator {
	exists, notExists, range
}
