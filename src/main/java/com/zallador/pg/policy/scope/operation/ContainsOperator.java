/*
 * Scope operation that returns the evaluator's contains result for the given attribute, unchanged.
 */
package com.zallador.pg.policy.scope.operation;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.pg.policy.scope.IAttributeEvaluator;
import com.zallador.pg.policy.scope.IOperationEvaluator;

public final class ContainsOperator implements IOperationEvaluator {

	private static ContainsOperator op;

	private ContainsOperator() {

	}

	/**
	 * Lazily creates the single instance on the first call, then returns that same object on later
	 * calls.
	 */
	public static ContainsOperator getInstance() {
		if (op == null) {
			op = new ContainsOperator();
		}
		return op;
	}

	@Override
	public boolean evaluateOperation(Attribute attribute, IAttributeEvaluator evaluator) {
		return evaluator.contains(attribute);
	} 
}
