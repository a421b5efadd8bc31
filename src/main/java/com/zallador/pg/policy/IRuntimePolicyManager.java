package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;

/**
 * Keeps runtime IPolicy objects in step with persisted policies and policy actions. Create and
 * update take the persisted model, while get and delete take its id. The delete methods also
 * return an IPolicy.
 */
public interface IRuntimePolicyManager {

    /**
     * Name under which the runtime policy manager is registered as a bean.
     */
    String BEAN_NAME = "runtimePolicyManager";

    /**
     * Creates the policy action in runtime.
     *
     * @param pActionFromPersistence persisted policy action.
     * @throws Exception if an error occurred
     */
    IPolicy createRuntimePolicyAction(PolicyAction pActionFromPersistence) throws Exception;

    /**
     * Get the IPolicy object for the given policy action.
     * @param pActionId the policy action id.
     * @return IPolicy object for the given policy action.
     */
    IPolicy getRuntimePolicyAction(String pActionId);

    /**
     * Updates the policy action in runtime.
     *
     * @param pActionFromPersistence policy action from persistence.
     * @return the updated policy action
     * @throws Exception if an error occurred
     */
    IPolicy updateRuntimePolicyAction(PolicyAction pActionFromPersistence) throws Exception;

    /**
     * Deletes the policy action in runtime.
     *
     * @param actionId the policy action id
     */
    IPolicy deleteRuntimePolicyAction(String actionId);

    /**
     * Creates the policy in runtime.
     * @param policyFromPersistence the policy to be created
     */
    IPolicy createRuntimePolicy(Policy policyFromPersistence);

    /**
     * Updates the policy in runtime.
     * @param policyFromPersistence latest persisted policy.
     */
    IPolicy updateRuntimePolicy(Policy policyFromPersistence);

    /**
     * Get IPolicy object for the given policy.
     * @param policyId the policy id
     * @return sequence policy
     */
    IPolicy getRuntimePolicy(String policyId);

    /**
     * Deletes the policy from runtime.
     * @param policyId the policy id to be deleted.
     */
    IPolicy deleteRuntimePolicy(String policyId);
}
