package com.zallador.pg.pgmen;

/**
 * <p/>
 * Runtime policy management exposes the provider with interface to register, unregister and
 * update policy and policy actions.
 * <p/>
 * The specialization of the functionality is up to the provider implementation.
 *
 */
public interface IPolicyActionRegistry {

	/**
	* 
	* @param apiId
	* @param apiName the display name
	* @param apiVersion
	* @param scope
	*
	*/
	public void deploymentProcessing(String apiId, String apiName, String apiVersion, PolicyScope scope);


    /**
     * This method is called during the un deployment process of an asset, the implementation can use it
     * for clean up activities.</br> Example:- removal of a policy.</br>
     *
	* @param apiId
	*/
	public void undeploymentProcessing(String apiId);
    /**
     * This method is called during the un deployment process of an asset, the implementation can use it
     * for clean up activities.</br> Example:- removal of a policy.</br>
     *
	* @param apiId
	* @param scope
	*/
	public void undeploymentProcessing(String apiId, boolean scope);

    /**
     * Registers a monitoring policy.</br>
     * Note that the implementation of this method should also register the
     * Deployment monitoring policy and log invocation policy.
     *
     * @param policyInfo
     *            Monitoring policy information
     */
	public void registerPolicy(IPolicyInfo policyInfo);

    /**
     * Registers a policy action with the provider implementation.</br>
     *
     * @param policyInfo
     *            monitoring policy information
     * @param schedule
     *            schedule of the policy action. <b>null</b> is allowed when
     *            the action supports and is to be only triggered by metrics event
     * @param runForSingleAsset
     *            whether to run for a single asset
     */
	public void registerPolicyAction(IPolicyInfo policyInfo, Schedule schedule, boolean runForSingleAsset);

    /**
     * Registers a policy action with the provider implementation.</br>
     *
     * @param policyInfo
     *            monitoring policy information
     * @param schedule
     *            schedule of the policy action. <b>null</b> is allowed when
     *            the action supports and is to be only triggered by metrics event
     */
	public void registerPolicyAction(IPolicyInfo policyInfo, Schedule schedule);

    /**
     * Updates a policy action for the provider implementation.</br> Use cases
     * can include where the schedule was modified.
     *
     * @param policyInfo
     *            policy information
     * @param schedule
     *            schedule of the policy action
     */
	public void updatePolicyAction(IPolicyInfo policyInfo, Schedule schedule);


    /**
     * Unregisters a monitoring policy from the provider implementation.
     *
     * @param policyInfo
     *            policy information
     */
	public void unregisterPolicy(IPolicyInfo policyInfo);

    /**
     * This will be called when the policy action is no longer needed.
     * It will be up to the provider implementation to determine
     * whether there are any further policies associated with the 
     * provider.
     *
     * @param policyInfo
     *            Registered Policy information
     * @param uris
     *            the URIs that need to be unregistered.
     */
    public void unregisterPolicyAction(IPolicyInfo policyInfo, String uris);

    /**
     * Checks if a policy is registered with the provider.
     *
     * @param policyInfo
     *            policy information
     */
	public boolean isPolicyRegistered(IPolicyInfo policyInfo);
}
