/*
 * Scope operation that negates the evaluator's startsWith check, so it is true exactly when
 * startsWith reports false.
 */
package com.zallador.pg.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.pg.policy.scope.IAttributeEvaluator;
import com.zallador.pg.policy.scope.IOperationEvaluator;

public final class NotStartsWithOperator implements IOperationEvaluator {

	private static NotStartsWithOperator op;

	private NotStartsWithOperator() {

	}

	/**
	 * Lazily creates the single instance on the first call, then returns that same object on later
	 * calls.
	 */
	public static NotStartsWithOperator getInstance() {
		if (op == null) {
			op = new NotStartsWithOperator();
		}
		return op;
	}

	@Override
	public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
		return !evaluator.startsWith(attribute);
	}
}
