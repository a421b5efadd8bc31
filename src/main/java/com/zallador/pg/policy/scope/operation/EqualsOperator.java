/*
 * Scope operation that returns the evaluator's equals result for the given attribute, unchanged.
 */
package com.zallador.pg.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.pg.policy.scope.IAttributeEvaluator;
import com.zallador.pg.policy.scope.IOperationEvaluator;

public final class EqualsOperator implements IOperationEvaluator {

	private static EqualsOperator op;

	private EqualsOperator() {

	}

	/**
	 * Lazily creates the single instance on the first call, then returns that same object on later
	 * calls.
	 */
	public static EqualsOperator getInstance() {
		if (op == null) {
			op = new EqualsOperator();
		}
		return op;
	}

	@Override
	public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
		return evaluator.equals(attribute);
	}
}
