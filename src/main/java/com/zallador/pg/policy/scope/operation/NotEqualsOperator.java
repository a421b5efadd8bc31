/*
 * Scope operation that returns the evaluator's notEquals result directly rather than negating its
 * equals result.
 */
package com.zallador.pg.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.pg.policy.scope.IAttributeEvaluator;
import com.zallador.pg.policy.scope.IOperationEvaluator;

public final class NotEqualsOperator implements IOperationEvaluator {

	private static NotEqualsOperator op;

	private NotEqualsOperator() {

	}

	/**
	 * Lazily creates the single instance on the first call, then returns that same object on later
	 * calls.
	 */
	public static NotEqualsOperator getInstance() {
		if (op == null) {
			op = new NotEqualsOperator();
		}
		return op;
	}

	@Override
	public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
		return evaluator.notEquals(attribute);
	}
}
