package com.zallador.pg.pgmen.config;

import com.zallador.apigateway.api.model.policy.GlobalPolicyAPIMethodIndex;
import com.zallador.pg.cache.APIGatewayCaches;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.cache.CacheType;
import com.zallador.pg.cache.ICache;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.util.MacMapHashkey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class to manage configuration
 *
 */
public class BaseConfigManager {

	/** Spring bean name of the configuration */
	public static final String CONFIG_BEAN_NAME = "PgMenConfiguration";
	
	/** Spring bean name of the ES configuration */
	public static final String ES_CONFIG_BEAN_NAME = "PgMenESConfiguration";
	
	/** Spring bean name of the custom destination configuration */
	public static final String CUSTOM_DEST_CONFIG_BEAN_NAME = "PgMenCustomDestinationConfiguration";

	/**
	 * Returns an instance of the configuration bean
	 *
	 * @return configuration bean 
	 */
	public static PgMenConfiguration getConfigurationBean() {
		PgMenConfiguration configurationBean = (PgMenConfiguration) ConfigProvider.getInstance().getBeanProvider()
				.getBean(CONFIG_BEAN_NAME);
		return configurationBean;
	}
	
	/**
	 * Returns an instance of the ES configuration bean
	 *
	 * @return configuration ES bean 
	 */
	public static PgMenESConfiguration getESConfigurationBean() {
		PgMenESConfiguration esConfigurationBean = (PgMenESConfiguration) ConfigProvider.getInstance().getBeanProvider()
				.getBean(ES_CONFIG_BEAN_NAME);
		return esConfigurationBean;
	}
	
	/**
	 * Returns an instance of the custom destination configuration bean
	 *
	 * @return custom destination configuration bean 
	 */
	public static PgMenCustomDestinationConfiguration getCustomDestinationConfigurationBean() {
		PgMenCustomDestinationConfiguration customDestinationConfigurationBean = (PgMenCustomDestinationConfiguration) ConfigProvider.getInstance().getBeanProvider()
				.getBean(CUSTOM_DEST_CONFIG_BEAN_NAME);
		return customDestinationConfigurationBean;
	}

	
	/**
	 *  Retrieve the IPolicyInfo for the scoped event. 
	 *  If it is a ScopedEventPolicyInfo, return a wrapped IPolicyInfo. 
	 *  Else, return the IPolicyInfo as it is.
	 * @param inInfo the inInfo 
	 * @return wrapped IPolicyInfo 
	 */
	public static IPolicyInfo getWrappedIPolicyInfo(IPolicyInfo inInfo) {
		IPolicyInfo info = inInfo;
		// Non-scoped infos are returned unchanged, and so is null.
		if (inInfo instanceof ScopedEventPolicyInfo) {
			info = ((ScopedEventPolicyInfo) inInfo).getWrappedPolicyInfo();
		}
		return info;
			
	}
	
	/**
	 * Retrieve the resource pattern attached with the given scope object.
	 * @param scopeKey the scopeKey
	 * @return resourceID resource pattern 
	 */
	public static String getResourceFromScopeKey(String scopeKey) {
		// For non-global keys, and for global keys with fewer than three parts, the text after the
		// first underscore is returned. A key with no underscore comes back whole.
		String resourceID;
		// Check for Global Policy Scope
		if (scopeKey.startsWith("global_")) {
			// Limit 4 keeps any further underscores inside the last part. For example,
			// "global_api1_GET_/a_b" gives "/a_b", while "global_api1_/pets" has three parts and
			// gives "/pets".
			String[] scopeArray = scopeKey.split("_",4);
			// if scope contains Namespace
			if (scopeArray.length == 4) {
				// return Resource of the format {Namespace}Resource
				resourceID =  scopeArray[3];
			} else if (scopeArray.length == 3) {
				//No Namespace is present, return Resource
				resourceID = scopeArray[2];
			} else {
				// Fall back to the non-global parsing
				resourceID = scopeKey.substring(scopeKey.indexOf("_") + 1, scopeKey.length());
			}
		} else {
			// Non - Global policy scope
			resourceID = scopeKey.substring(scopeKey.indexOf("_") + 1, scopeKey.length());
		}
		
		return resourceID;
	}

	/**
	 * Retrieve the method pattern attached with the given scope object.
	 * 
	 * @param resourceID resource pattern
	 * @return null if the method is not specified else, the method of the API.
	 */
	public static String getMethodFromScopeKey(String resourceID) {
		String path = null;
		// Check for Global policy scope
		if (resourceID.startsWith("global_")) {
			String splitRegex = "_";
			// Needs at least three parts; "global_api1" alone throws
			// ArrayIndexOutOfBoundsException.
			String[] scopeArray = resourceID.split(splitRegex,4);
			// The method is taken from index 2 of the global scope key
			path = scopeArray[2];	
		} else {
			String method;
			// Without an underscore the result stays null. Otherwise it is the text before the
			// first underscore.
			if ( resourceID.indexOf("_") != -1) {
				method = resourceID.substring(0, resourceID.indexOf("_"));
				path = method;
			}
			
		}
		return path;
	}

	/**
	 * Retrieve the namespace attached with the given scope object.
	 * 
	 * @param resourceID resource pattern
	 * @return null if the namespace is not specified else, the namespace of the API.
	 */
	public static String getNamespaceFromScopeKey(String resourceID) {
		String namespace = null;
		String regex = null;
		// Keys that do not start with '{' give null.
		if (resourceID.startsWith("{")) {
			// Requires a closing '}'. "{ns}/pets" gives "ns", but a key that starts with '{' and
			// has no '}' throws StringIndexOutOfBoundsException.
			regex = resourceID.substring(1, resourceID.indexOf('}'));
		}

		if (null != regex) {
			namespace = regex;
		}

		return namespace;

	}

	/**
	 * Check if the given runtime scope is equal to the MacMapHashKey scope.
	 * @param mapKey of MetricAccumulatorMap
	 * @param runtimeScope the runtime scope of the request
	 * @return return if scopes are equal or not
	 */
	public static boolean checkScopesAreEqual(MacMapHashkey mapKey,
			RuntimeScope runtimeScope) {
		boolean rc = true;

		String mapKeyScope = mapKey.getScope();
		// A map key without a scope matches every runtime scope.
		if (mapKeyScope != null) {

			String apiID = runtimeScope.getApiID();
			String method = runtimeScope.getMethod();
			String resourcePath = runtimeScope.getResourcePath();

			String globalEnforcementKey = null;
			// For example, apiID "api1", method "GET" and path "/pets" give
			// "global_api1_GET_/pets". Without a method the key is "global_api1_/pets".
			if (method == null) {
				globalEnforcementKey = new StringBuilder("global").append("_").append(apiID).append("_").append(runtimeScope.getResourcePath()).toString();
			} else {
				// create global scope evaluation string
				globalEnforcementKey = new StringBuilder("global").append("_").append(apiID).append("_").append(runtimeScope.getMethod()).append("_").append(runtimeScope.getResourcePath()).toString();							
			}
			// With a null method, StringBuilder appends the text "null", giving e.g.
			// "api1_null_/pets".
			String methodEnforcementKey = new StringBuilder().append(apiID).append("_").append(method).append("_").append(resourcePath).toString();
			String resourceEnforcementKey = new StringBuilder().append(apiID).append("_").append(resourcePath).toString();

			// A match on any of the three built keys, or on the bare API id, counts as equal.
			rc = mapKeyScope.equals(globalEnforcementKey)
					|| mapKeyScope.equals(methodEnforcementKey)
					|| mapKeyScope.equals(resourceEnforcementKey)
					|| mapKeyScope.equals(apiID);

		}

		return rc;

	}

	/**
	 * Collects the global, method, resource and API level policies that apply
	 * to the given runtime scope.
	 *
	 * @param apiID the API id
	 * @param runtimeScope the runtime scope of the request
	 * @return the policies to enforce
	 */
	public static List<IPolicyInfo> collectScopedPolicies(String apiID,
			RuntimeScope runtimeScope) {

		// Check if it is global policy
		List<IPolicyInfo> policiesToEnforce = null;
		String globalPolicyKey = null;
		// Uses the same key format that checkScopesAreEqual builds, so the two must change
		// together.
		if (runtimeScope.getMethod() != null) {
			// create global policy evaluation string
			globalPolicyKey = new StringBuilder("global").append("_").append(apiID).append("_").append(runtimeScope.getMethod()).append("_").append(runtimeScope.getResourcePath()).toString();
		} else {
			// create global policy evaluation string
			globalPolicyKey = new StringBuilder("global").append("_").append(apiID).append("_").append(runtimeScope.getResourcePath()).toString();
		}

		// iterate through all parent scope policies and add the matching policies
		// for the request
		PgMenPolicyManager inst = PgMenPolicyManager.inst();
		// A new list is built on each call, so callers can change it without touching the lists
		// held by the policy manager.
		policiesToEnforce = new ArrayList<IPolicyInfo>();
		policiesToEnforce.addAll(inst.getPolicies(globalPolicyKey));

		ICache<String, GlobalPolicyAPIMethodIndex> globalPolicyApiMethodCache = CacheManager.getCache(CacheType.GLOBAL_POLICY_API_MAP, APIGatewayCaches.GlobalPolicyAPIMethodCache.class);
		// Filtering runs before any method, resource or API policy is added, so only global
		// policies can be dropped here.
		Iterator<IPolicyInfo> globalPoliciesIterator = policiesToEnforce.iterator();
		// Drop non-applicable policies.
		while (globalPoliciesIterator.hasNext()) {
			IPolicyInfo info = globalPoliciesIterator.next();
			if (info instanceof ScopedEventPolicyInfo) {
				String parentPolicyKey = ((ScopedEventPolicyInfo)info).getParentPolicyKey();
				GlobalPolicyAPIMethodIndex globalPolicyAPIMethodIndex = globalPolicyApiMethodCache.get(parentPolicyKey);
				// A global policy with no index entry in the cache is kept.
				if (globalPolicyAPIMethodIndex != null && !globalPolicyAPIMethodIndex.isMethodApplicable(apiID, runtimeScope.getResourcePath(), runtimeScope.getMethod())) {
					globalPoliciesIterator.remove();
				}
			}
		}

		if (runtimeScope.getMethod() != null) {
			// Method and resource keys use runtimeScope.getApiID(), while the global key uses the
			// apiID argument.
			String key = new StringBuilder().append(runtimeScope.getApiID()).append("_").append(runtimeScope.getMethod()).append("_").append(runtimeScope.getResourcePath()).toString();
			policiesToEnforce.addAll(inst.getPolicies(key));
		}

		String key = new StringBuilder().append(runtimeScope.getApiID()).append("_").append(runtimeScope.getResourcePath()).toString();
		policiesToEnforce.addAll(inst.getPolicies(key));
		List<IPolicyInfo> policies = inst.getPolicies(apiID);

		// Add all Policy handled by Policy module
		policiesToEnforce.addAll(inst.getPolicies(apiID));

		for (IPolicyInfo info : policies) {
			if (PolicyType.PerformanceData.equals(info.getPolicyType()) && !policiesToEnforce.contains(info))
				policiesToEnforce.add(info);
		}

		return policiesToEnforce;
	}
	
}
