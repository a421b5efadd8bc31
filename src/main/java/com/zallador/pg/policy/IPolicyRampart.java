package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.PolicyAction;

/**
 * Factory interface used for creating delegator for rampart policies.
 */
public interface IPolicyRampart extends IPolicyDelegatorFactory {
    /**
     * Name under which the implementation is registered as a bean. Lookups by this name must match
     * it exactly.
     */
    String BEAN_NAME = "rampartDelegatorCreator";

    /**
     * Cleans up the given algorithm suite.
     *
     * @param suitName    the algorithm suite name
     */
    void cleanupAlgorithmSuite(String suitName);

    /**
     * Applies the given algorithm suite for the policy action.
     *
     * @param suitName    the algorithm suite name
     * @param policyAction the policy action
     */
    boolean applyAlgorithmSuite(String suitName, PolicyAction policyAction);

    /**
     * Sets the algorithm suite of the API.
     *
     * @param suitName    the algorithm suite name
     */
    void setApiAlgorithmSuite(String suitName);

    /**
     * Returns the algorithm suite of the API.
     */
    String getApiAlgorithmSuite();
}
