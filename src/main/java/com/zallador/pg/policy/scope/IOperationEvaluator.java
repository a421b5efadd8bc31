package com.zallador.pg.policy.scope;

import com.zallador.apigateway.api.model.policy.scope.Attribute;

/**
 * This interface is used to evaluate whether an attribute of a scope condition matches with an API
 * parameter.
 */

public interface IOperationEvaluator {
   
    /**
     * Evaluate the operation equivalent to the Attribute Operator Name.
     * 
     * @param attribute {@link Attribute}
     * @param attributeEvaluator {@link IAttributeEvaluator}
     * @return boolean value
     */
    boolean evaluateOperation(Attribute attribute, IAttributeEvaluator attributeEvaluator);
}
