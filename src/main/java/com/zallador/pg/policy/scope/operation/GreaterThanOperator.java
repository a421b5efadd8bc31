/*
 * Scope operation that returns the evaluator's isGreaterThan result for the attribute; the
 * comparison itself is decided by the evaluator.
 */
package com.zallador.pg.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.pg.policy.scope.IAttributeEvaluator;
import com.zallador.pg.policy.scope.IOperationEvaluator;

public final class GreaterThanOperator implements IOperationEvaluator {

	private static GreaterThanOperator op;

	private GreaterThanOperator() {

	}

	/**
	 * Lazily creates the single instance on the first call, then returns that same object on later
	 * calls.
	 */
	public static GreaterThanOperator getInstance() {
		if (op == null) {
			op = new GreaterThanOperator();
		}
		return op;
	}

	@Override
	public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
		return evaluator.isGreaterThan(attribute);
	}
}
