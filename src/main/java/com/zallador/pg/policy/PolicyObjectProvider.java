package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;

/**
 * Supplies policies and policy actions by id, read either from the persistence store or from the
 * cache store.
 */
public interface PolicyObjectProvider {
    /**
     * Name under which the provider is registered. getParentPolicy looks the provider up by this
     * name.
     */
    String BEAN_NAME = "policyObjectProvider";

    /** Returns an instance of the policy action identified by the name from the persistence store. */
    PolicyAction getPolicyActionFromPersistence(String policyActionId);

    /** Returns an instance of the policy identified by the name from the persistence store. */
    Policy getPolicyFromPersistence(String policyId);

    /** Returns an instance of the policy identified by the name, from the cache store. */
    Policy getPolicyFromCache(String policyId);

    /** Returns an instance of the policy action identified by the name, from the cache store. */
    PolicyAction getPolicyActionFromCache(String policyId);
}
