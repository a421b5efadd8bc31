/*
 * Declares the store of runtime policies, looked up by a string key, together with the current
 * interval number and its start time, for use from many threads. Implementations supply adding,
 * removing, listing and finding policies by type and name or instance id, plus bumping the
 * interval. The default updatePolicy only checks that the policy has a usable key and stores
 * nothing.
 */
package com.zallador.pg.pgmen.cache;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;

import java.util.List;
import java.util.Set;

/**
 * <p>
 * Backing store for the runtime policies and the current interval.
 * </p>
 *
 * This will be accessed in multiple threads, thread safety is implementation specific.
 *
 */
public interface RuntimePolicyCache extends CacheOperations
{
	/**
	 * Resolved once, when the interface is first initialized, from the config provider's logging
	 * provider under the MEN_CACHE facility.
	 */
	public final static ILoggingResources LOGGING_RESOURCES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(RuntimePolicyCache.class, ILoggerProvider.LoggingFacility.MEN_CACHE);
	public final static ILogger LOGGER = LOGGING_RESOURCES.logger();

	static final String CURRENT_INTERVAL_KEY = "currentInterval";

	static final String CURRENT_INTERVAL_START_TIME_KEY = "currentIntervalStartTime";

	public int getCurrentInterval();
	public long getCurrentIntervalStartTime();

	public void addPolicy(IPolicyInfo policy);
	public void removePolicy(IPolicyInfo policy);
	public void removePolicies(String inScopeValueKey);
	public List<IPolicyInfo>	   getPolicies(String inKey);

	public int  bumpCurrentInterval();

	public IPolicyInfo getPolicyInfo(String inScopeValueKey, PolicyType inPolicyType, String inPolicyName);
	public IPolicyInfo getPolicyInfo(String inScopeValueKey, PolicyType inPolicyType, String inPolicyInstanceId, String inScopeKey);

	public Set<String> listServices();

	/**
	 * Default: ignores a null policy and fails when the policy has no key.
	 * @param policyInfo
	 */
	default public void updatePolicy(IPolicyInfo policyInfo)
	{
		// A null policy is only logged at debug level; no exception is thrown.
		if (policyInfo == null)
		{
			LOGGER.debug("0204.0101", new Object[]{"addPolicy", "policyInfo", null});
		}
		else
		{
			String key = policyInfo.getApiId();
			// Scoped event policies are keyed by their scope key rather than their api id, so one
			// with a null scope key fails even when its api id is set.
			if (policyInfo instanceof ScopedEventPolicyInfo)
			{
				ScopedEventPolicyInfo eventPolicy = (ScopedEventPolicyInfo) policyInfo;
				key = eventPolicy.getScopeKey();
			}

			// A null key is logged, then thrown as an exception built from this facility's bundle;
			// a non-null key returns normally.
			if (key == null) {
				LOGGER.error("0200.0026", new Object[]{policyInfo.getName()});
				throw IExceptionProvider.inst().getException(null, LOGGING_RESOURCES.bundleName(), "0200.0026", new Object [] {policyInfo.getName()},
					LOGGING_RESOURCES.loader());
			}
		}
	}
}
