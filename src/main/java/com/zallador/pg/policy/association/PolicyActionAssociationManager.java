package com.zallador.pg.policy.association;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.scope.PolicyAPIIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Keeps two indexes in step: per API, the policies it uses (APIPolicyIndex), and per policy, the
 * APIs that reference it (PolicyAPIIndex). A policy is handed to deleteMethod once no references
 * remain.
 */
public class PolicyActionAssociationManager {
    public void createAPIAssociation(GatewayAPI api, IAPIPolicyHandler policyHandler, IPolicyDependencyEvaluator dependencyEvalautor, Consumer<String> deleteMethod) throws EffectivePolicyException {
        IAPIPolicyAssociationStore associationStore = (IAPIPolicyAssociationStore) ConfigProvider.getInstance().getBeanProvider().getBean("apiPolicyAssociationStore");
        List<String> oldPolicyList = new ArrayList<>();
        APIPolicyIndex oldPolicyIndex = associationStore.getAPIPolicyIndex(api.getId());
        // The old index must be read before clean() removes it. Otherwise there would be no old
        // list to diff against the new one below.
        if(oldPolicyIndex != null) {
            // Extract the policy list for further processing it
            oldPolicyList = oldPolicyIndex.getAllPolicies();
        }
        // Clean other associations relates to the API.
        this.clean(api.getId());
        // With no handler, the API is left with no stored index after the clean above, and the old
        // policies drop their reference to it unless one of the API's scopes still lists them.
        if(policyHandler == null) {
            for(String associatedPolicy : oldPolicyList) {
                PolicyAPIIndex policyAPIIndex = associationStore.getPolicyAPIIndex(associatedPolicy);
                if(policyAPIIndex != null && !isPolicyAssociatedWithAPIScope(policyAPIIndex, api)) {
                    policyAPIIndex.removeFromIndex(api.getId());
                    this.cleanRelatedScopeLevelPolicies(policyAPIIndex, associatedPolicy, deleteMethod);
                }
            }
            return;
        }
        APIPolicyIndex apiPolicyIndex = policyHandler.createPolicyIndex(api, dependencyEvalautor);
        // The new index is stored before the per-policy references below are updated.
        associationStore.addAPIPolicyIndex(api.getId(), apiPolicyIndex);
        List<String> policyIDs = apiPolicyIndex.getAllPolicies();
        List<String> newPolicyList = new ArrayList<>(policyIDs);
        // Iterate over the oldPolicyList: if a policy is not used in the newPolicyList nor in an API scope, remove the API reference and delete it when unreferenced.
        oldPolicyList.stream().filter(associatedPolicy -> {
            return !newPolicyList.contains(associatedPolicy);
        }).forEach(associatedPolicy -> {
            PolicyAPIIndex policyAPIIndex = associationStore.getPolicyAPIIndex(associatedPolicy);
            // A policy that is still listed in one of this API's scopes keeps its reference to the
            // API and is not deleted.
            if(policyAPIIndex != null && !isPolicyAssociatedWithAPIScope(policyAPIIndex, api)) {
                policyAPIIndex.removeFromIndex(api.getId());
                // The policy is deleted only if this removal left it with no references.
                this.cleanRelatedScopeLevelPolicies(policyAPIIndex, associatedPolicy, deleteMethod);
            }
        });
        // Iterate over the newPolicyList: make sure each policy has an index referencing the API
        newPolicyList.stream().forEach((x) -> {
            PolicyAPIIndex policyAPIIndex = associationStore.getPolicyAPIIndex(x);
            // The reverse index is created on first use for a policy.
            if(policyAPIIndex == null) {
                policyAPIIndex = new PolicyAPIIndex(x);
                associationStore.addPolicyAPIIndex(x, policyAPIIndex);
            }
            // This check keeps the API id from being added twice to the same policy.
            if(!policyAPIIndex.isIndexed(api.getId())) {
                policyAPIIndex.addToIndex(api.getId());
            }
        });
    }

    /**
     * Verifies if a policy is a part of the API Scope anywhere or not.
     *
     * @param policyAPIIndex                       the apiPolicyIndex used to verify
     * @param api                                   the API instance that is being checked
     */
    public boolean isPolicyAssociatedWithAPIScope(PolicyAPIIndex policyAPIIndex, GatewayAPI api) {
        // A null scope list, or a scope with a null policy list, counts as not associated.
        if(api.getScopes() != null) {
            for(Scope scope : api.getScopes()) {
                if(scope.getPolicies() != null) {
                    if(scope.getPolicies().contains(policyAPIIndex.getPolicyId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes this API from every policy it referenced and deletes policies left unreferenced,
     * then clears the API's stored tree, index and scopes. The index is read before clean()
     * removes it.
     */
    public void removeAPIAssociation(GatewayAPI api, Consumer<String> deleteMethod) {
        IAPIPolicyAssociationStore associationStore = (IAPIPolicyAssociationStore) ConfigProvider.getInstance().getBeanProvider().getBean("apiPolicyAssociationStore");
        APIPolicyIndex apiPolicyIndex = associationStore.getAPIPolicyIndex(api.getId());
        if(apiPolicyIndex != null) {
            List<String> allPolicies = apiPolicyIndex.getAllPolicies();
            allPolicies.stream().forEach((x) -> {
                PolicyAPIIndex policyAPIIndex = associationStore.getPolicyAPIIndex(x);
                if(policyAPIIndex != null) {
                    policyAPIIndex.removeFromIndex(api.getId());
                    this.cleanRelatedScopeLevelPolicies(policyAPIIndex, x, deleteMethod);
                }
            });
        }
        this.clean(api.getId());
    }

    /**
     * Deletes the policy if its index has no references left.
     *
     * @param policyAPIIndex                       the apiPolicyIndex used to verify
     * @param policyID                              the policy ID
     */
    private void cleanRelatedScopeLevelPolicies(PolicyAPIIndex policyAPIIndex, String policyID, Consumer<String> deleteMethod) {
        // An exception from deleteMethod is rethrown unchecked. Inside the callers' forEach, this
        // stops processing of the remaining policies.
        try {
            // If there are no more references, we can delete it
            List<String> references = policyAPIIndex.getReferences();
            // A null or empty reference list both mean the policy is unused.
            if(references == null || references.isEmpty()) {
                deleteMethod.accept(policyID);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }


    /**
     * Removes the stored policy tree, policy index and scopes of the API.
     *
     * @param apiID the API id
     *
     */
    private void clean(String apiID) {
        // Removes everything stored for the API: its policy tree, its policy index and its scopes.
        IAPIPolicyAssociationStore associationStore = (IAPIPolicyAssociationStore) ConfigProvider.getInstance().getBeanProvider().getBean("apiPolicyAssociationStore");
        associationStore.removeTreeForAPI(apiID);
        associationStore.removeAPIPolicyIndexForAPI(apiID);
        associationStore.clearScopesForAPI(apiID);
    }
}
