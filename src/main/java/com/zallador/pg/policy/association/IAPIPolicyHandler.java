package com.zallador.pg.policy.association;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.scope.ScopeInformation;
import com.zallador.pg.scope.ScopeResourceIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the policy index of an API. The default methods are helpers over the API's scopes.
 */
public interface IAPIPolicyHandler<T> {
    /**
     * Default method to return all the scopes
     *
     * @param api                    the API instance
     * @return                       the scope indexes mapped by scope name
     */
    default Map<String, ScopeResourceIndex> getAllScopes(GatewayAPI api) {
        // Scopes are keyed by name. If two scopes share a name, the later one replaces the earlier
        // one.
        Map<String, ScopeResourceIndex> returnMap = new HashMap<>();
        // A null scope list gives an empty map.
        List<Scope> apiScopes = api.getScopes();
        if(apiScopes != null) {
            for(Scope sc : apiScopes) {
                ScopeResourceIndex index = new ScopeResourceIndex(sc);
                returnMap.put(sc.getName(), index);
            }
        }
        return returnMap;
    }

    /**
     * Get map of scope information for the API; empty by default.
     *
     * @param api                    the API instance
     * @return                       the scope information map
     */
    default Map<String, List<ScopeInformation>> getScopeMap(GatewayAPI api) {
        return new HashMap<>();
    }

    /**
     * Adds the scopes with the given names to the index under the given policy scope.
     *
     * @param scopeNames            the scope names to index policies belonging to
     * @param allScopes             all scopes available for the API
     * @param index                 the index being formed
     * @param policyScope           the api-level policyScope
     */
    default void indexPoliciesFromScope(List<String> scopeNames, Map<String, ScopeResourceIndex> allScopes, APIPolicyIndex index, PolicyScope policyScope) {
        for(String scope : scopeNames) {
            // Names with no matching scope in allScopes are skipped without an error.
            if(allScopes.get(scope) != null) {
                index.addToScope(policyScope, allScopes.get(scope).getScope());
            }
        }
    }

    /**
     * Creates the policy index for the API.
     *
     * @param api                    the API instance
     * @param dependencyEvaluator    the evaluator for policy dependencies
     * @return                       the policy index of the API
     */
    APIPolicyIndex createPolicyIndex(GatewayAPI api, IPolicyDependencyEvaluator dependencyEvaluator) throws EffectivePolicyException;
}
