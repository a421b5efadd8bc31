package com.zallador.pg.pgmen.cache;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.policy.config.PolicyInfo;
import com.zallador.pg.util.CollectionUtils;

import java.util.List;

/**
 * Helper operations over lists of policies held by the runtime policy cache.
 *
 */
public class RuntimePolicyCacheUtil {

    /**
     * Returns the first <code>IPolicyInfo</code> object identified by the name and type supplied, within the supplied
     * list. Returns null if no policies are found.
     *
     * @param policies list of <code>IPolicyInfo</code> objects.
     * @param policyName String name of policy.
     * @param policyType type of policy.
     *
     * @return IPolicyInfo object representing policy. Returns null if not found.
     */
    public static IPolicyInfo filterPolicyInfoList(List<IPolicyInfo> policies, String policyName, PolicyType policyType) {
        // A null or empty list, or no match, yields null. With several matches, the first in list
        // order wins.
        IPolicyInfo policyInfo = null;
        if (CollectionUtils.neitherNullNorEmpty(policies)) {
            for (IPolicyInfo p : policies) {
                if (policyMatches(p, policyName, policyType)) {
                    policyInfo = p;
                    break;
                }
            }
        }
        return policyInfo;
    }

    private static boolean policyMatches(IPolicyInfo policy, String policyName, PolicyType policyType) {
        // Type is compared by identity. A policy with a null name throws here, while a null
        // policyName simply never matches.
        return policy.getPolicyType() == policyType && policy.getName().equals(policyName);
    }

    /**
     * Uses compareTo to compare each PolicyInfo in the list with the policy to remove and, on a match, removes that
     * policy from the list of policies.
     *
     * @param policyList List of policies to remove from.
     * @param policyToRemove PolicyInfo object to compare with and remove.
     *
     * @return boolean result. Returns true if the policy was found and removed. False otherwise.
     */
    public static boolean removePolicyFromList(List<IPolicyInfo> policyList, IPolicyInfo policyToRemove) {
        boolean policyRemoved = false;
        // The list elements and policyToRemove must all be PolicyInfo instances, or the casts
        // below throw ClassCastException.
        if (policyList != null && policyList.size() != 0) {
            for (IPolicyInfo policy : policyList) {
                PolicyInfo policyInfo = (PolicyInfo)policy;
                if (policyInfo.compareTo((PolicyInfo)policyToRemove) == 0) {
                    // The break right after remove is required. Going on with the for-each over a
                    // list just changed would make a fail-fast iterator throw
                    // ConcurrentModificationException. Only the first equal policy is removed.
                    policyRemoved = policyList.remove(policy);
                    break;
                }
            }
        }
        return policyRemoved;
    }
}
