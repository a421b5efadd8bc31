package com.zallador.pg.policy.association;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.exceptions.EffectivePolicyException;

import java.util.List;

/**
 * Checks response policies against any conditional policies among them. A failed check throws
 * EffectivePolicyException.
 */
public interface IPolicyDependencyEvaluator {
    /**
     * Validate the response policies, on the basis of any conditional policies present
     *
     * @param responsePolicies policies of type response
     * @throws EffectivePolicyException if the validation fails
     */
    void validateConditions(List<PolicyAction> responsePolicies) throws EffectivePolicyException;
}
