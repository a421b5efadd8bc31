/*
 * Concrete expression evaluator that adds nothing to BaseExpressionEvaluator.
 */
package com.zallador.pg.mediators.enforce;

public class ExpressionEvaluator extends BaseExpressionEvaluator {

}
