package com.zallador.pg.pgmen.cache;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.utils.CollectionUtils;

import java.util.List;

/**
 *
 * <p>
 * Common utility code to use with Cache to allow for more clarity
 * of the code.
 * </p>
 *
 */
public class RuntimePolicyCacheUtil {

	/**
	 * Purely deals with list of policyInfo and matching that to criteria of policyName and PolicyType.
	 * Returns the first matching entry.
	 * @param policies
	 * @return IPolicyInfo, or null if none matches
	 */
	public static IPolicyInfo filterPolicyInfoList(List<IPolicyInfo> policies, String policyName, PolicyType policyType){

		IPolicyInfo policyInfo = null; 		

		// A null or empty list yields null. Otherwise the first match in list order wins.
		if(CollectionUtils.neitherNullNorEmpty(policies)) {			
			for(IPolicyInfo p : policies) {				
				if (policyMatches(p, policyName, policyType)) {
					policyInfo = p;
					break;
				}
			}
		}

		return policyInfo;
	}


	/**
	 * Simple helper checks matching in policyObject
	 */
	private static boolean policyMatches(IPolicyInfo p, String policyName, PolicyType policyType) {

		// policyType is compared by reference. A policy with a null name throws
		// NullPointerException.
		boolean IsPolicyFound = (p.getPolicyType() == policyType && p.getName().equals(policyName));

		return IsPolicyFound;
	}

	/**
	 * Takes care of removing a given object, is cautious of empty lists and non-existing objects in list
	 * @param policies
	 * @param policyInfo
	 * @return boolean
	 */
	public static boolean removePolicyFromList(List<IPolicyInfo> policies, IPolicyInfo policyInfo){

		boolean IsRemoved = false;

		if(policies != null && !policies.isEmpty()) {
			// Removes only the first element equal to policyInfo. Returns false for a null or
			// empty list or an absent element.
			if(policies.contains(policyInfo)) {
				IsRemoved = policies.remove(policyInfo);
			}
		}
		return IsRemoved;
	}
}
