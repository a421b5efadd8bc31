package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.template.PolicyActionTemplate;

import java.util.List;

/**
 *
 * Interface for policy manager.
 *
 */
public interface IPolicyManager {
    /**
     * Must match the literal "policyManager" that BasePolicyUtils.getPolicyManager looks up.
     */
    public static final String BEAN_NAME = "policyManager";

    /**
     * Getting all the active policies which are global.
     * 
     * @return List of {@link Policy} object.
     */
    public List<Policy> getAllEGPolicies();
    
    /**
     * Returns {@link Policy} object corresponding to policy id
     *
     * @param policyID id for policy.
     * @return {@link Policy} object corresponding to policy id
     */
    public Policy getPolicy(String policyID);

    /**
     * Returns {@link PolicyAction} object corresponding to policy action id.
     *
     * @param actionID id of policy action
     * @return {@link PolicyAction} object corresponding to policy action id.
     */
    public PolicyAction getPolicyAction(String actionID);

    /**
     * Returns {@link PolicyActionTemplate} object corresponding to template id.
     *
     * @param templateID id of template
     * @return {@link PolicyActionTemplate} object corresponding to template id
     */
    public PolicyActionTemplate getPolicyActionTemplate(String templateID);

    /**
     *
     * @param policyAction being created.
     *
     * @throws Exception when policy action creation fails.
     */
    public void createPolicyAction(PolicyAction policyAction) throws Exception;

    /**
     *
     * @param policy being created.
     *
     * @throws Exception when policy creation fails.
     */
    public void createPolicy(Policy policy, boolean createMediator) throws Exception;

    /**
     * Returns list of {@link GatewayAPI} that have given policy id associated.
     *
     * @param policyID id of policy.
     * @return list of {@link GatewayAPI} that have given policy id associated.
     */
    public List<GatewayAPI> getAssociatedAPIsForPolicy(String policyID);

    /**
     * Returns list of custom destinations from services
     *
     * @return list of custom destinations policy actions registered as services.
     */
    public List<PolicyAction> getCustomDestinations();

    /**
     * Reloads the PolicyAction with the given identifier and returns its {@link IPolicy} implementation.
     * The default implementation returns null.
     *
     * @param policyActionIdentifier PolicyActionIdentifier for which IPolicy implementation needs to be
     *                               retrieved/reloaded.
     * @return IPolicy implementation object.
     * @throws Exception if reloading fails.
     */
    default IPolicy reloadRuntimePolicyAction(final String policyActionIdentifier) throws Exception {
        // Implementations that don't override this return null, so callers must treat null as
        // "nothing reloaded".
        return null;
    }
}
