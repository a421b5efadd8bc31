/*
 * Scope operation that returns the evaluator's startsWith result for the given attribute,
 * unchanged.
 */
package com.zallador.pg.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.pg.policy.scope.IAttributeEvaluator;
import com.zallador.pg.policy.scope.IOperationEvaluator;

public final class StartsWithOperator implements IOperationEvaluator {

	private static StartsWithOperator op;

	private StartsWithOperator() {

	}

	/**
	 * Lazily creates the single instance on the first call, then returns that same object on later
	 * calls.
	 */
	public static StartsWithOperator getInstance() {
		if (op == null) {
			op = new StartsWithOperator();
		}
		return op;
	}

	@Override
	public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
		return evaluator.startsWith(attribute);
	}
}
