package com.zallador.pg.pgmen.policy;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.util.PolicyActionKey;

import java.util.List;

/**
 * Manages access to the PGMEN policies held in the control cache.
 *******************************************************************************/

public final class PgMenPolicyManager {

	/**
	 * The instance holds no state. All policy data lives in the control cache.
	 */
	private static PgMenPolicyManager _me = null;

	private PgMenPolicyManager() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized PgMenPolicyManager inst() {
		if (_me == null) {
			_me = new PgMenPolicyManager();
		}
		return _me;
	}

	public List<IPolicyInfo> getPolicies(String apiId) {
		return BaseCacheManager.inst().getControlCache().getPolicies(apiId);
	}

	/***
	 * Add a policy to the map
	 * 
	 * @param policyInfo
	 */
	public void addPolicy(IPolicyInfo policyInfo) {
		BaseCacheManager.inst().getControlCache().addPolicy(policyInfo);
	}

	/***
	 * Remove a policy from the list
	 * 
	 * @param policyInfo
	 */
	public void removePolicy(IPolicyInfo policyInfo) {
		BaseCacheManager.inst().getControlCache().removePolicy(policyInfo);
	}

	/***
	 * Remove list of policies from the map
	 * 
	 * @param serviceName
	 */
	public void removePolicies(String serviceName) {
		BaseCacheManager.inst().getControlCache().removePolicies(serviceName);
	}

	/**
	 * Returns true if this policy is already registered
	 * 
	 * @param policyInfo
	 * @return true if a matching policy is registered
	 */
	public boolean isPolicyRegistered(IPolicyInfo policyInfo) {

		// Searches only the policies stored under this policy's apiId.
		List<IPolicyInfo> policyList = getPolicies(policyInfo.getApiId());
		return (getPolicyMatch(policyList, policyInfo) != null);
	}

	/**
	 * Check if policy info in the list matches the provided policy.
	 * 
	 * @param policyList
	 * @param policy2Match
	 * @return the first matching policy, or null if none matches
	 */
	private IPolicyInfo getPolicyMatch(List<IPolicyInfo> policyList, IPolicyInfo policy2Match) {
		IPolicyInfo policy = null;
		// An empty list gives null. A null list throws.
		for (IPolicyInfo p : policyList) {
			// Matches on apiId, policy type and name only, so a policy registered under another
			// scope still counts. The first match wins.
			if (policy2Match.getApiId().equals(p.getApiId()) && policy2Match.getPolicyType() == p.getPolicyType() && policy2Match.getName().equals(p.getName())) {
				policy = p;
				break;
			}
		}
		return policy;
	}

	public IPolicyInfo getPolicyInfo(String policyName, PolicyType policyType, String apiId) {
		return BaseCacheManager.inst().getControlCache().getPolicyInfo(policyName, policyType, apiId);
	}

	public IPolicyInfo getPolicyInfo(PolicyActionKey policyKey) {
		// The key's service name is passed as the apiId argument.
		return getPolicyInfo(policyKey.getName(), policyKey.getType(), policyKey.getServiceName(), policyKey.getScope()); 
	}

	public IPolicyInfo getPolicyInfo(String policyName, PolicyType policyType, String apiId, String scope) {
		return BaseCacheManager.inst().getControlCache().getPolicyInfo(policyName, policyType, apiId, scope);
	}

	/**
	 * The scope argument replaces the key's own scope.
	 */
	public IPolicyInfo getPolicyInfo(PolicyActionKey policyKey, String scope) {
		return getPolicyInfo(policyKey.getName(), policyKey.getType(), policyKey.getServiceName(), scope); 
	}

}
