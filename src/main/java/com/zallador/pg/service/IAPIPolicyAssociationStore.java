package com.zallador.pg.service;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.scope.APIPolicyIndex;
import com.zallador.pg.scope.PolicyAPIIndex;
import com.zallador.pg.scope.ScopeResourceIndex;

import java.util.List;
import java.util.Map;

/**
 * Runtime association data kept per API id: a map from resource path to policy actions, a policy
 * tree per policy action, an APIPolicyIndex and a list of ScopeResourceIndex entries. A
 * PolicyAPIIndex is kept per policy id. Each kind of data has its own add and remove call, so
 * removing one leaves the others in place. Callers that retire an API must call each remove or
 * clear method they need.
 */
public interface IAPIPolicyAssociationStore {
	
	/**
     *  internal name for association data store where the instance is registered with spring and
     *   looked up from external configuration
     */
	public final static String BEAN_NAME = "apiPolicyAssociationStore";
	
	/**
	 * Adds the list of associated policies to the API path
	 *
	 * @param apiID        API ID of API to be published
	 * @param resourcePath resource path of the API to be published
	 * @param policies     list of associated policies
	 */
	public void addToTreeForAPI(String apiID, String resourcePath, List<PolicyAction> policies);

	/**
	 * Returns the list of associated policies for the path of an API
	 *
	 * @param apiID API ID to be published
	 * @return List of policy paths held by the API
	 */
	public Map<String, List<PolicyAction>> getTreeForAPI(String apiID);

	/**
	 * Returns the policy tree for a policy action raised by an api
	 *
	 * @param apiID         API ID to be published
	 * @param policyActionId policy action id to be published
	 * @return List of policies held by the path
	 */
	List<IPolicyHolder> getTreeForPolicyAction(String apiID, String policyActionId);

	/**
	 * Stores the policy tree for a policy action
	 *
	 * @param apiID             API ID to be published
	 * @param policyActionId  policy action id to be published
	 * @param outTree Policy tree to be copied
	 */
	void addToTreeForPolicyAction(String apiID, String policyActionId, IPolicyHolder outTree);

		
	/**
     * removes the list of associated policies for an API
     */
	public void removeTreeForAPI(String apiID);

	/**
     * return the policy index for an API
     */
	public APIPolicyIndex getAPIPolicyIndex(String apiID);
	
	/**
     * adds a APIPolicyIndex to the store
     */
	public void addAPIPolicyIndex(String apiID, APIPolicyIndex data);

	/**
     * no further runtime data available for this API
     */
	public void removeAPIPolicyIndexForAPI(String apiID);
	
	/**
     * return the API index for a given policy
     */
	public PolicyAPIIndex getPolicyAPIIndex(String policyID);
	
	/**
     * adds an PolicyAPIIndex to the store
     */
	public void addPolicyAPIIndex(String apiID, PolicyAPIIndex data);

	/**
     * no further runtime data available for this API
     */
	public void removePolicyAPIIndex(String apiID);
	
	/**
     * return List for scopes for an API
     */
	List<ScopeResourceIndex> getScopesForAPI(String apiID);

	/**
     * set scopes
     */
	public void addScopeToAPI(String apiID, ScopeResourceIndex scopes);

	/**
     * clear scopes
     */
	void clearScopesForAPI(String apiID);

	/**
	 * Takes an API id, like the other per-API operations.
	 */
	void cleanTreeForApi(String id);
	
}
