package com.zallador.pg.pgmen;

/**
 * Contract for registering and unregistering internal policies.
 */
public interface IPolicyActionRegistry {	
	/**
	 * Notifies PgMen about deployment of a new Virtual Service. Having this
	 * event, it will through BRE-Interface initialize policies which will
	 * access the service deployed.
	 */
	public void deploymentProcessing(String serviceName, String serviceVersion, PolicyScope policyScope, String policyKey, String policyDisplayName) throws PgMenException;

	/**
	 * Notifies PgMen about undeployment of a Virtual Service. Having this
	 * event, it will through BRE-Interface uninitialize policies which had
	 * accessed the service undeployed.
	 */
	public void undeploymentProcessing(String policyKey) throws PgMenException;
	
	/**
	 * Notifies PgMen about undeployment of a Virtual Service. Having this
	 * event, it will through BRE-Interface uninitialize policies which had
	 * accessed the service undeployed.
	 */
	public void undeploymentProcessing(String policyKey, boolean ignoreExceptions) throws PgMenException;

	/**
	 * Registers a new PgMen policy.
	 */
	public void registerPolicy(IPolicyInfo policyInfo) throws PgMenException;
	
	/**
	 * Registers a new PgMen policy with a specific evaluation Schedule.
	 * 
	 * @param policyInfo IPolicyInfo object
	 * @param schedule Schedule object
	 */
	public void registerPolicyAction(IPolicyInfo policyInfo, Schedule schedule) throws PgMenException;


	/**
	 * Register a new PgmenPolicyAction
	 * 
	 * @param policyInfo IPolicyInfo object
	 * @param schedule Schedule object
	 * @param actionURI action URI
	 */
	public void registerPolicyAction(IPolicyInfo policyInfo, Schedule schedule, String actionURI);

	/**
	 * Unregistes a PgMen policy. The function doesn't have any effect if the
	 * policy specified was not registered before.
	 */
	public void unregisterPolicy(IPolicyInfo policyInfo) throws PgMenException;
	
	/**
	 * Undoes the previous registration of a PgMen policy action.
	 */
	public void unregisterPolicyAction(IPolicyInfo policyInfo, String actionName) throws PgMenException;

	/**
	 * Returns true if a PgMen policy is already registered.
	 */
	public boolean isPolicyRegistered(IPolicyInfo policyInfo) throws PgMenException;
}
