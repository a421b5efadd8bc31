/*
 * Scope operation that returns the evaluator's endsWith result for the given attribute, unchanged.
 */
package com.zallador.pg.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.pg.policy.scope.IAttributeEvaluator;
import com.zallador.pg.policy.scope.IOperationEvaluator;

public final class EndsWithOperator implements IOperationEvaluator {

	private static EndsWithOperator op;

	private EndsWithOperator() {

	}

	/**
	 * Lazily creates the single instance on the first call, then returns that same object on later
	 * calls.
	 */
	public static EndsWithOperator getInstance() {
		if (op == null) {
			op = new EndsWithOperator();
		}
		return op;
	}

	@Override
	public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
		return evaluator.endsWith(attribute);
	}
}
