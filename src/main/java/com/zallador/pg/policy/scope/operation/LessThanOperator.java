/*
 * Scope operation that returns the evaluator's isLessThan result for the attribute; the comparison
 * itself is decided by the evaluator.
 */
package com.zallador.pg.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.pg.policy.scope.IAttributeEvaluator;
import com.zallador.pg.policy.scope.IOperationEvaluator;

public final class LessThanOperator implements IOperationEvaluator {

	private static LessThanOperator op;

	private LessThanOperator() {

	}

	/**
	 * Lazily creates the single instance on the first call, then returns that same object on later
	 * calls.
	 */
	public static LessThanOperator getInstance() {
		if (op == null) {
			op = new LessThanOperator();
		}
		return op;
	}

	@Override
	public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
		return evaluator.isLessThan(attribute);
	}
}
