/*
 * Decides whether a single GatewayAPI falls within a policy scope and records the matching
 * policies in two global caches. isAPISatisfyScope first checks each scope condition with the
 * injected service-type and attribute verifiers. It then places a fresh ScopeResult on the scope
 * and lets BaseScopeUtils filter the API. addToCache later reads that same ScopeResult from the
 * policy's scope to map policy to methods and each API to its policy ids. So for one scope,
 * isAPISatisfyScope must run before addToCache.
 */
package com.zallador.pg.policy.scope;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import com.zallador.apigateway.api.model.policy.scope.ScopeResult;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.cache.APIGatewayCaches;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.cache.CacheType;
import com.zallador.pg.cache.ICache;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.scope.attribute.AttributeUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BaseScopeEvaluator {

	/**
	 * Created once, when the class loads, from the ConfigProvider singleton.
	 */
	public static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(BaseScopeEvaluator.class,
					ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	private IAPIManager apiManager;
	/**
	 * Both verifiers are set through setters and must be present before validateScopeConditions
	 * sees a scope with conditions, or a NullPointerException follows.
	 */
	private IServiceTypeVerifier serviceTypeVerifier;
	private IAttributeVerifier attributeVerifier;

	public IAPIManager getApiManager() {
		return apiManager;
	}

	public void setApiManager(IAPIManager apiManager) {
		this.apiManager = apiManager;
	}
	
	public IServiceTypeVerifier getServiceTypeVerifier() {
        return serviceTypeVerifier;
    }

	public void setServiceTypeVerifier(IServiceTypeVerifier serviceTypeVerifier) {
	    this.serviceTypeVerifier = serviceTypeVerifier;
	}
	
	public IAttributeVerifier getAttributeVerifier() {
        return attributeVerifier;
    }

	public void setAttributeVerifier(IAttributeVerifier attributeVerifier) {
	    this.attributeVerifier = attributeVerifier;
	}

	/**
	 * Returns false without validating when the scope is null or lists no applicable API types.
	 */
	public boolean isAPISatisfyScope(Scope scope, GatewayAPI api) {
		if (scope == null) {
			return false;
		}

		if (scope.getApplicableAPITypes() == null || scope.getApplicableAPITypes().isEmpty()) {
			return false;
		}
		
		// Can throw UnsupportedOperationException, which stops evaluation before any result is
		// attached.
		validateScopeConditions(scope);
		ScopeResult result = new ScopeResult();
		// Set before filtering; the verdict below reads this object, not the value BaseScopeUtils
		// returns, so it depends on that call filling in scope.getResult().
		scope.setResult(result);
		List<GatewayAPI> apiList = Collections.singletonList(api);
		processFilters(scope, apiList);
		boolean isSatisfy = result.getApiIdList() != null && !result.getApiIdList().isEmpty();
		if(isSatisfy){
			LOG_RES.logger().debug("0002.0074", new Object[]{scope.getResult().getApiMethodIndexMap()});
		}
		return isSatisfy;
	}
	
	/**
	 * Uses whatever ScopeResult the last evaluation left on the policy's scope; it does nothing
	 * when that result is null or lists no API ids.
	 */
	public void addToCache(Policy policy){
		ScopeResult scopeResult = policy.getScope().getResult();
		if(scopeResult!=null){
			List<String> apiIdList = scopeResult.getApiIdList();
			if(apiIdList!=null && !apiIdList.isEmpty()){
				LOG_RES.logger().debug("0002.8888", new Object[]{"list of apis applicable - "+scopeResult.getApiIdList()});
				// Stores policy id to API method index map in the global policy cache, replacing
				// any earlier entry for this policy.
				CacheManager.getCache(CacheType.GLOBAL_POLICY_API_MAP, APIGatewayCaches.GlobalPolicyAPIMethodCache.class).put(policy.getId(), scopeResult.getApiMethodIndexMap());
				LOG_RES.logger().debug("0002.8888", new Object[]{", list of apis method applicable - "+scopeResult.getApiMethodIndexMap()});
				ICache<String, Set<String>> cache = CacheManager.getCache(CacheType.API_GLOBAL_POLICY_MAP, APIGatewayCaches.APIGlobalPolicyCache.class);
				for(String apiId:apiIdList){
					Set<String> globalPolicySet = cache.get(apiId);
					if(globalPolicySet == null){
						globalPolicySet = new HashSet<>();
						// The new set goes into the cache before the id is added, so the id
						// reaches the cached entry only if the cache keeps the set by reference.
						cache.put(apiId, globalPolicySet);
					}
					// A Set, so adding the same policy again for an API leaves one entry.
					globalPolicySet.add(policy.getId());
				}
			}
		}
	}

	/**
	 * validate the scope condition
	 * @param scope
	 */
	protected void validateScopeConditions(Scope scope) {
		// Does nothing for a null scope or a scope with no conditions.
		if (scope != null) {
			if (scope.getScopeConditions() != null && !scope.getScopeConditions().isEmpty()) {
                scope.getScopeConditions().stream().forEach(sc -> {
                    /*
                     * check service type
                     */
                    getServiceTypeVerifier().verifyServiceType(scope.getApplicableAPITypes(), sc);
                    /*
                     * check attribute type support
                     */
                    getAttributeVerifier().verifyAttribute(sc);
                    
                    /*
                     * check attribute operation is supported or not
                     */
                    if(sc.getAttributes()!=null && !sc.getAttributes().isEmpty()){
                        for(Attribute att : sc.getAttributes()){
                            // The first unsupported attribute throws and ends validation of all
                            // remaining conditions.
                            if(!AttributeUtils.isOperationSupported(att)){
                                throw new UnsupportedOperationException("Attribute -"+att.getAttributeName()+" cannot support - "+att.getOperation());
                            }
                        }
                    }
                });
			}
		}
	}

	/**
	 * process scope condition
	 * @param scope
	 * @param apiList
	 */
	protected void processFilters(Scope scope, List<GatewayAPI> apiList) {
		// The returned result is only logged here, and only when debug logging is on and it has an
		// API id list.
		ScopeResult result = BaseScopeUtils.processFilters(apiList, scope);
		if (LOG_RES.logger().isDebugEnabled()) {
			if (result.getApiIdList() != null) {
				LOG_RES.logger().debug("0003.8887", new Object[]{"API id list after http method evaluated - " + 
						result.getApiIdList() + ", map - " + result.getApiMethodIndexMap()});
			}
		}
	}

}
