package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.config.ConfigProvider;

/**
 *
 * Interface to be implemented by Policy holders such as APIs and custom destinations
 *
 */
public interface IPolicyHolder {

    /**
     * Gets {@link IPolicySequence} object to define all target inline in target response flow.
     * @return An object of {@link IPolicySequence} for target response.
     */
    IPolicySequence getTargetInLineInSequence();

    /**
     * Sets {@link IPolicySequence} object to define all target inline in target response flow.
     * @param sequence
     */
    void setTargetInLineInSequence(IPolicySequence sequence);

    /**
     * Gets {@link IPolicySequence} object to define all target inline out target response flow.
     *
     * @return An object of {@link IPolicySequence} for target response.
     */
    IPolicySequence getTargetInLineOutSequence();

    /**
     * Sets {@link IPolicySequence} object to define target response inline out flow.
     * @param sequence
     */
    void setTargetInLineOutSequence(IPolicySequence sequence);

    /**
     * Gets {@link IPolicySequence} object to define target response inline out in faulty flow.
     * @return An object of {@link IPolicySequence} for target response inline out flow.
     */
    IPolicySequence getTargetInLineFaultSequence();

    /**
     * Sets {@link IPolicySequence} object to define target response in faulty flow.
     * @param sequence
     */
    void setTargetInLineFaultSequence(IPolicySequence sequence);

    /**
     * Returns an identifier to track all policy enforcements.
     * @return String
     */
    String getIdentifier();

    /**
     * Returns the enforcement order of the action within the given stage of its parent policy.
     * Only the first group with that stage key is checked. The order "3" gives 3, while a missing
     * group or enforcement, or an order such as "abc" or null, gives -1. The action and its parent
     * policy must both be in the provider's cache, since neither lookup result is checked.
     */
    default int getOrderForPolicy(String policyActionKey, String stageSequenceKey) {
        // The provider is fetched from the bean provider on every call.
        PolicyObjectProvider provider = (PolicyObjectProvider) ConfigProvider.getInstance().getBeanProvider().
                getBean("policyObjectProvider");
        // first get policy action from its key.
        PolicyAction policyActionFromCache = provider.getPolicyActionFromCache(policyActionKey);

        String parentPolicyId = policyActionFromCache.getParentPolicyId();
        Policy policyFromCache = provider.getPolicyFromCache(parentPolicyId);
        PolicyEnforcements enforcements = policyFromCache.getPolicyEnforcements().stream()
                .filter(enforce -> enforce.getStageKey().equals(stageSequenceKey)).findFirst().orElse(null);
        Enforcement enforcement = null;
        int order = -1;
        if (enforcements != null){
            enforcement = enforcements.getEnforcements().stream().
                    filter(enforce -> enforce.getEnforcementObjectId().equals(policyActionKey)).findFirst().orElse(null);
        }
        if (enforcement != null) {
            String orderFromAPI = enforcement.getOrder();
            try {
                order = Integer.parseInt(orderFromAPI);
            } catch (NumberFormatException e) {
                // Integer.parseInt also throws NumberFormatException for a null order, so null
                // maps to -1 here as well.
                order = -1;
            }
        }
        return order;
    }

    String getResourceID();
}
