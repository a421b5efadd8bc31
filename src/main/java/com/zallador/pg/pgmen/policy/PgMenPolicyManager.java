package com.zallador.pg.pgmen.policy;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.util.PolicyActionKey;

import java.util.List;

/**
 * Manager of IPolicyInfo instances shared across the PG MEN nodes.
 * Provides policy register, remove, exists, get. Note:  The
 * <code>PolicyManager</code> manages the <code>IPolicyInfo</code> and the
 * <code>IntervalManager</code> manages the <code>PolicyAction</code>. A tight
 * relationship exists between the two. 
 */
public class PgMenPolicyManager
	{
	/** Logging resources to format and store/write log messages */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(IntervalManager.class, PGLoggingResources.LoggingFacility.MEN);

	/** Bundle name for error messages */
	protected final String BUNDLE_NAME = LOG_RES.bundleName();

	/** ClassLoader for error messages */
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	/** INTERNAL: Singleton pattern self-reference */
	private static PgMenPolicyManager _me = null;

	
	/** Constructor as singleton pattern */
	private PgMenPolicyManager()
		{
		}
	
	/** INTERNAL: static access to the singleton instance of the PolicyManager */
	public static synchronized PgMenPolicyManager inst()
		{
		if(_me == null) {
			_me = new PgMenPolicyManager();
			}
		return _me;
		}

	private void shutdown()
		{
		// The next inst() then creates a new manager. Policies live in the control cache, not
		// here, so none are lost.
		_me = null;
		}

	
	// ----------------------------------------------------------------------------------
	// ---- IPolicyInfo Handling (add, remove, get) 
	// ----------------------------------------------------------------------------------
	
	/** Return all policies registered for the Source */
	public List<IPolicyInfo> getPolicies(String serviceName)
		{
		// All policy state is held in the shared control cache; this manager keeps none of its
		// own.
		return CacheManager.inst().getControlCache().getPolicies(serviceName);
		}

	/** Add a policy */
	public void addPolicy(IPolicyInfo policyInfo)
		{
		CacheManager.inst().getControlCache().addPolicy(policyInfo);
		}

	
	/** Remove a policy */
	public void removePolicy(IPolicyInfo policyInfo)
		{
		CacheManager.inst().getControlCache().removePolicy(policyInfo);
		}

	public void removePolicies(String serviceName)
		{
		CacheManager.inst().getControlCache().removePolicies(serviceName);
		}

	/** Returns true if a given policy (e.g., service-level policy) is registered */
	public boolean isPolicyRegistered(IPolicyInfo policyInfo)
		{
		// policyInfo and its service name must be non-null. The loop in getPolicyMatch needs
		// getPolicies to return a list, not null.
		List<IPolicyInfo> policyList = getPolicies(policyInfo.getServiceName());
		return getPolicyMatch(policyList, policyInfo) != null;
		}
	
	// Determine whether or not a matching policy is in the list.
	private IPolicyInfo getPolicyMatch(List<IPolicyInfo> policyList, IPolicyInfo policy2Match) 
		{
		IPolicyInfo policy = null;
		for (IPolicyInfo p : policyList) {
			// A match needs the same service name, the same policy type by reference, and the same
			// name. The first match wins. The service name and name of policy2Match must be
			// non-null, while those of the listed entries may be null.
			if ( policy2Match.getServiceName().equals(p.getServiceName()) && 
				 policy2Match.getPolicyType() == p.getPolicyType() &&
				 policy2Match.getName().equals(p.getName()) ) {
				policy = p;
				break;
			}
		}
		return policy;
		}
		
	/** Return the policy info for the given name, type and service */
	public IPolicyInfo getPolicyInfo(String policyName, PolicyType policyType, String serviceName)
		{
		return CacheManager.inst().getControlCache().getPolicyInfo(policyName, policyType, serviceName);
		}

	/** Return the policy info identified by the given policy action key */
	public IPolicyInfo getPolicyInfo(PolicyActionKey policyKey)
		{
		// The key's fields are passed in the order name, type, service name to match the
		// three-argument overload.
		return getPolicyInfo(policyKey.getName(), policyKey.getType(), policyKey.getServiceName());
		}
	}
