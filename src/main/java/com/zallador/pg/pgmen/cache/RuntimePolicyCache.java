package com.zallador.pg.pgmen.cache;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;

import java.util.List;
import java.util.Set;

/**
 * This interface represents the class that will store all policies, per service.
 *
 */
public interface RuntimePolicyCache extends CacheOperations {

    /**
     * This method returns the current activation interval of this cache.
     * @return the current interval number.
     */
    int getCurrentInterval();

    /**
     * Add a policy to the cache. The policy is identified by PolicyInfo object reference
     *
     * @param policy The policy to be added.
     *
     */
    void addPolicy(IPolicyInfo policy);

    /**
     * Remove a policy from the cache. The policy is identified by a PolicyInfo reference
     *
     * @param policy The policy to be removed.
     *
     */
    void removePolicy(IPolicyInfo policy);

    /**
     * Keyed by service name rather than by a single IPolicyInfo, unlike removePolicy.
     */
    void removePolicies(String serviceName);

    /**
     * Returns a list of policies for the given service name.
     *
     * @param serviceName Name of service for which the policies are to be returned
     * @return list of PolicyInfo objects. Null if not found.
     */
    List<IPolicyInfo> getPolicies(String serviceName);

    /**
     * This method would make the activation interval increment. Activation interval is a number
     * that allows calculating when the cache was active at a given point in time.
     *
     * @return the new interval number.
     */
    int bumpCurrentInterval();

    /**
     * Returns the <code>PolicyInfo</code> object identified by the target, type and name supplied.
     *
     * @param policyTarget String id of policy target, i.e. service on client.
     * @param policyType Type of policy, i.e. access token, or dynamic.
     * @param policyName String name of policy.
     *
     * @return PolicyInfo object representing policy. Returns null if not found for any reason..
     */
    IPolicyInfo getPolicyInfo(final String policyTarget, final PolicyType policyType, final String policyName);

    /**
     * Returned as a Set, so each service name appears at most once, and no order is implied.
     */
    Set<String> listServices();

    /**
     * Start time of the current activation interval, as the cache recorded it when the interval was
     * bumped. 0 means no start time has been recorded, which is all a cache that does not record
     * one can answer.
     */
    default long getCurrentIntervalStartTime() {
        return 0L;
    }

    /**
     * Default: checks the policy before an update. A null policy is only logged; a policy without a
     * key (its scope key for a scoped event policy, else its API id) is rejected with a PgMenException.
     *
     * @param policyInfo the policy to update
     */
    default void updatePolicy(IPolicyInfo policyInfo) {
        PGLoggingResources logRes = new PGLoggingResources(RuntimePolicyCache.class, PGLoggingResources.LoggingFacility.MEN_CACHE);
        if (policyInfo == null) {
            logRes.logger().debug("0204.0101", new Object[]{"addPolicy", "policyInfo", null});
        } else {
            String key = policyInfo.getApiId();
            if (policyInfo instanceof ScopedEventPolicyInfo) {
                key = ((ScopedEventPolicyInfo) policyInfo).getScopeKey();
            }
            if (key == null) {
                logRes.logger().error("0200.0026", new Object[]{policyInfo.getName()});
                throw new PgMenException(logRes.bundleName(), "0200.0026", new Object[]{policyInfo.getName()}, logRes.loader());
            }
        }
    }

}
