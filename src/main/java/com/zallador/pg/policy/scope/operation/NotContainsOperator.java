/*
 * Scope operation that negates the evaluator's contains check, so it is true exactly when contains
 * reports false.
 */
package com.zallador.pg.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.pg.policy.scope.IAttributeEvaluator;
import com.zallador.pg.policy.scope.IOperationEvaluator;

public final class NotContainsOperator implements IOperationEvaluator {

	private static NotContainsOperator op;

	private NotContainsOperator() {

	}

	/**
	 * Lazily creates the single instance on the first call, then returns that same object on later
	 * calls.
	 */
	public static NotContainsOperator getInstance() {
		if (op == null) {
			op = new NotContainsOperator();
		}
		return op;
	}

	@Override
	public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
		return !evaluator.contains(attribute);
	} 
}
