package com.zallador.pg.config;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.exceptions.PolicyValidationException;

/**
 * Validator chosen by policy template name through isApplicable; validate reports rejection by
 * throwing.
 */
public interface IPolicyActionValidator {

    /**
     * Checks if this validator is applicable to a given policy action.
     */
    boolean isApplicable(String policyTemplate);

    void validate(PolicyAction action) throws PolicyValidationException;
}
