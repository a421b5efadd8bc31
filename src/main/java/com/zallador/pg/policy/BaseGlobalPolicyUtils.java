/*
 * Decides whether a global policy applies to an API resource and method by reading a per-policy
 * index from a cache, and fills such an index from an API definition. REST paths and OData maps
 * are registered per method, while SOAP operations are registered only as resources.
 * isGlobalPolicyApplicable reads what addAllApplicableResource has stored. Transport validation
 * runs only for active global policies.
 */
package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.odata.EntityType;
import com.zallador.apigateway.api.model.odata.ODataAPI;
import com.zallador.apigateway.api.model.policy.GlobalPolicyAPIMethodIndex;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.rest.Path;
import com.zallador.apigateway.api.model.rest.RestAPI;
import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.pg.cache.APIGatewayCaches;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.cache.CacheType;
import com.zallador.pg.cache.ICache;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Map;
import java.util.Set;

/**
 * This Util class contains common util methods to validate whether
 * Global Policy is applicable for particular transaction flow or not. 
 *
 */
public final class BaseGlobalPolicyUtils {
	
	private BaseGlobalPolicyUtils() {}

	/**
	 * Returns false when no index is cached under policyId. A null or empty method checks only the
	 * resource; otherwise the exact method must be registered for that API and resource.
	 */
	public static boolean isGlobalPolicyApplicable(String policyId, String apiId, String resource, String method) {
    	boolean result = false;
    	final GlobalPolicyAPIMethodIndex index = getGlobalPolicyCache().get(policyId);
		if(index!=null) {
    		if(CollectionUtils.eitherNullOrEmpty(method)) {
    			result =  index.isResourceApplicable(apiId, resource);
    		} else {
    			result =  index.isMethodApplicable(apiId, resource, method);
    		}
    	}
		return result;
    }
	
	public static ICache<String, GlobalPolicyAPIMethodIndex> getGlobalPolicyCache() {
		return  CacheManager.getCache(CacheType.GLOBAL_POLICY_API_MAP, APIGatewayCaches.GlobalPolicyAPIMethodCache.class);
	}

	public static void addAllApplicableResource(GatewayAPI api, GlobalPolicyAPIMethodIndex index) {
		// The type is compared case-insensitively with the ServiceType names. Any other type adds
		// nothing to the index.
		if(api.getType().equalsIgnoreCase(ServiceType.REST.toString())) {
			RestAPI restAPI = (RestAPI) api.getApiDefinition();
			Map<String, Path> paths = restAPI.getPaths();
	    	if(paths!=null) {
	    		paths.keySet().forEach(key -> {
	    			Path path = restAPI.getPath(key);
	    			Set<String> keySet = path.fetchOperationMap().keySet();
	    			// Each key of the path's operation map is registered as a method under the
	    			// path key.
	    			keySet.forEach(methodType -> index.addMethod(api.getId(), key, methodType));
	    		});
	    	}
		}  else if(api.getType().equalsIgnoreCase(ServiceType.SOAP.toString())) {
			SOAPAPI soapApi = (SOAPAPI) api.getApiDefinition();
			if(soapApi.getOperationsInfo()!=null) {
				soapApi.getOperationsInfo().forEach(op ->{
					// SOAP operations are keyed as "{namespace}name", so namespace "urn:a" and
					// name "Get" give "{urn:a}Get".
					String key = "{"+op.getNamespace()+"}"+op.getName();
					index.addResource(api.getId(), key);
				});
			}
		} else if(api.getType().equalsIgnoreCase(ServiceType.ODATA.toString())) {
			ODataAPI odataApi = (ODataAPI) api.getApiDefinition();
			// All four OData maps go through the same helper, which skips a null map.
			addODataResource(api, index, odataApi.getEntityTypes());
			addODataResource(api, index, odataApi.getFunctions());
			addODataResource(api, index, odataApi.getActions());
			addODataResource(api, index, odataApi.getBatchMap());
		}
    }

	/**
	 * Registers every entity method under its map key.
	 */
	private static void addODataResource(GatewayAPI api, GlobalPolicyAPIMethodIndex index,
			Map<String, EntityType> entityTypes) {
		if(entityTypes!=null) {
			entityTypes.entrySet().forEach(entityType ->{
				for (String method : entityType.getValue().getEntityMethods().keySet()) {
					index.addMethod(api.getId(), entityType.getKey(), method);
				}
			});
		}
	}

	/**
	 * Checks whether Policy which is being created contains valid transport/protocol.
	 * @param policy
	 * @throws Exception 
	 */
	public static void containsValidTransport(Policy policy) throws Exception {
	    // Null, non-global or inactive policies skip validation. Others are checked against their
	    // scope's applicable API types.
	    if (policy != null && policy.getPolicyScope() == PolicyScope.GLOBAL && policy.isActive()) {
	        BasePolicyUtils.containsValidTransport(policy, policy.getScope().getApplicableAPITypes());
	    }
	}
}
