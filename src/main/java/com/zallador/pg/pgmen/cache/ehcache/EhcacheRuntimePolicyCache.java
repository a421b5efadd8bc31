package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.cache.CacheTypes;
import com.zallador.pg.pgmen.cache.KeyedOperation;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;
import com.zallador.pg.pgmen.cache.RuntimePolicyCacheUtil;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * This stores <code>RuntimePolicyInfo</code> in Ehcache.
 *
 */
public class EhcacheRuntimePolicyCache extends EhcacheCacheImplementationBase implements RuntimePolicyCache {
    /**
     * Message key for debug logs about rejected arguments; the parameters are method name,
     * argument name and value.
     */
    public static final String DEBUG_KEY = "0204.0101";

    public static final String GET_POLICY_INFO = "getPolicyInfo";

    /**
     * This loader is passed to PgMenException so it can resolve messages from this class's bundle.
     */
    final ClassLoader CLASS_LOADER = EhcacheRuntimePolicyCache.LOG_RES.loader();

    protected EhcacheRuntimePolicyCache(CacheManager cacheManager) {
        super("RuntimePolicyCache", cacheManager);
    }

	protected String getBundleName() {
		return LOG_RES.bundleName();
	}

    @Override
    public int getCurrentInterval() {
    	// (EhCache is using TCCL to load MyPartition.class for MyPartition.converter.type=Java type. To match the Cache config.)
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
			// Returns 0 with a warning when the entry is absent, so callers cannot tell "unset"
			// from interval 0.
			int interval = 0;
			Element keyedEl = this.getCache().get("currentInterval");
			if (keyedEl!=null && keyedEl.getValue()!=null) {
				interval = getElementValue(keyedEl, Integer.class);
			} else {
				LOG_RES.logger().warn("0204.0013", new Object[] {CacheTypes.CCC, "currentInterval"});
			}
			return interval;
        }
    }

    @Override
    public long getCurrentIntervalStartTime() {
        // Doubt that this is necessary
    	// (EhCache is using TCCL to load MyPartition.class for MyPartition.converter.type=Java type. To match the Cache config.)
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
        	// 0 means no start time has been recorded yet.
        	long startTime = 0l;
        	Element keyedEl = this.getCache().get("currentIntervalStartTime");
			if (keyedEl!=null && keyedEl.getValue()!=null) {
				startTime = getElementValue(keyedEl, Long.class);
			} else {
				LOG_RES.logger().warn("0204.0013", new Object[] {CacheTypes.CCC, "currentIntervalStartTime"});
			}
			return startTime;
        }
    }

    @Override
    public Set<String> listServices() {
    	// (EhCache is using TCCL to load MyPartition.class for MyPartition.converter.type=Java type. To match the Cache config.)
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
        	// The two interval entries share this cache with the per-service policy lists. Any new
        	// reserved key must also be excluded in the loop below.
        	HashSet<String> returnSet = new HashSet<String>();
        	// Go get the keys
        	List<String> keys = this.getCache().getKeys();
        	for (String nextkey : keys) {
        		// Add the ones that are not builtins
        		if (!"currentInterval".equals(nextkey) && !"currentIntervalStartTime".equals(nextkey)) {
        			returnSet.add(nextkey);
        		}
        	}
			return returnSet;
        }
    }

    @Override
    public void addPolicy(final IPolicyInfo policyInfo) {
        if (policyInfo == null) {
            debugLog(DEBUG_KEY, new Object[] {"addPolicy", "policyInfo", null});
            return;
        }
        // Scoped policies are stored under their scope key, not the API id. doAddPolicy and
        // doRemove derive the key the same way.
        String key = policyInfo.getApiId();
        if (policyInfo instanceof ScopedEventPolicyInfo) {
            // Hack here
            key = ((ScopedEventPolicyInfo)policyInfo).getScopeKey();
        }
        // A policy that has no key is rejected before any lock is taken.
        if (key == null) {
            LOG_RES.logger().error("0200.0026", new Object[] {policyInfo.getName()});
            throw new PgMenException(this.getBundleName(), "0200.0026", new Object[] {policyInfo.getName()}, CLASS_LOADER);
        }

		// Every policy write, and every interval bump, locks on the single key "currentInterval".
		// All of them therefore serialize with each other, not per service.
		executeWithWriteLock(new KeyedOperation<Serializable>("currentInterval") {
            @Override
            public void run() {
                doAddPolicy(policyInfo);
            }
        });
    }

    @Override
    public void updatePolicy(final IPolicyInfo policyInfo) {
    	// Call the interface's default method and then add the policy
        RuntimePolicyCache.super.updatePolicy(policyInfo);
        
        // The interface's default update runs first, outside the lock. The add below then replaces
        // any equal policy.
        executeWithWriteLock(new KeyedOperation<Serializable>("currentInterval") {
            @Override
            public void run() {
                doAddPolicy(policyInfo);
            }
        });
    }
    
    /**
     * Logs a localized debug message, built only when debug logging is enabled.
     * 
     * @param debugKey
     * @param inParams
     */
    private void debugLog(final String debugKey, final Object[] inParams) {
        // The supplier defers localization, so the message is only built when debug logging is
        // enabled.
        logger.debugString(() -> {
		     return LOG_RES.getLocalizedMessage(debugKey, inParams);
		});
    }
    
    /**
     * Perform main add policy logic after acquiring lock
     * 
     * @param policyInfo
     */
    protected void doAddPolicy(final IPolicyInfo policyInfo) {
    	// (EhCache is using TCCL to load MyPartition.class for MyPartition.converter.type=Java type. To match the Cache config.)
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
        	Ehcache myCache = this.getCache();
            String key = policyInfo.getApiId();
            if (policyInfo instanceof ScopedEventPolicyInfo) {
                key = ((ScopedEventPolicyInfo)policyInfo).getScopeKey();
            }
            // Null means the key is missing or holds a non-list value; both start from an empty
            // list.
            List<IPolicyInfo> policyList = extractListValue(myCache.get(key));
            if (policyList == null) {
                policyList = new ArrayList<IPolicyInfo>();
            }
            // Any equal policy is removed first, so re-adding replaces it instead of duplicating
            // it.
            if (RuntimePolicyCacheUtil.removePolicyFromList(policyList, policyInfo)) {
                this.debugLog("0200.0021", new Object[] { policyInfo.getReportName(), key});
            }
            policyList.add(policyInfo);
            // The whole list is written back so the change reaches the cache, whether or not get
            // returned a shared instance.
            myCache.put(new Element(key, policyList));
        }
    }
    
    @Override
    public void removePolicy(final IPolicyInfo policyInfo) {
        if (policyInfo == null) {
            debugLog(DEBUG_KEY, new Object[] {"removePolicy", "policyInfo", null});
            return;
        }
        executeWithWriteLock(new KeyedOperation<Serializable>("currentInterval") {
            @Override
            public void run() {
                doRemove(policyInfo);
            }
        });
    }

    /**
     * Perform the main business logic of the remove at the correct cluster-wide scope
     * 
     * @param policyInfo
     */
    protected void doRemove(final IPolicyInfo policyInfo) {
    	// (EhCache is using TCCL to load MyPartition.class for MyPartition.converter.type=Java type. To match the Cache config.)
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
        	Ehcache myCache = this.getCache();
            String key = policyInfo.getApiId();
            if (policyInfo instanceof ScopedEventPolicyInfo) {
                key = ((ScopedEventPolicyInfo)policyInfo).getScopeKey();
            }
            List<IPolicyInfo> policyList = extractListValue(myCache.get(key));
            if (policyList == null) {
                LOG_RES.logger().warn("0200.0024", new Object[] {key, policyInfo});
                return;
            }
            if (!RuntimePolicyCacheUtil.removePolicyFromList(policyList, policyInfo)) {
                LOG_RES.logger().warn("0200.0024", new Object[] {key, policyInfo});
            }
            myCache.put(new Element(key, policyList));
        }
    }

    @Override
    public void removePolicies(final String cacheKey) {
        if (StringUtils.isEmpty(cacheKey)) {
            debugLog(DEBUG_KEY, new Object[] {"removePolicies", "serviceName", cacheKey});
            return;
        }
        executeWithWriteLock(new KeyedOperation<Serializable>("currentInterval") {
            @Override
            public void run() {
                doRemovePolicies(cacheKey);
            }
        });
    }

    /**
     * Main business logic to remove all policies of the given name at the correct cluster-wide scope.
     * 
     * @param cacheKey 
     */
    protected void doRemovePolicies(final String cacheKey) {
    	// (EhCache is using TCCL to load MyPartition.class for MyPartition.converter.type=Java type. To match the Cache config.)
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
        	// Removes the whole list for the key; an absent key is only debug-logged.
        	boolean isRemoved = this.getCache().remove(cacheKey);
            if (!isRemoved) {
                // Doesn't exist event to remove
                debugLog("0200.0025", new Object[] {cacheKey});
            }
        }
    }

    @Override
    public List<IPolicyInfo> getPolicies(final String cacheKey) {
    	// (EhCache is using TCCL to load MyPartition.class for MyPartition.converter.type=Java type. To match the Cache config.)
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
			// An empty key returns an empty list, never null.
			if (StringUtils.isEmpty(cacheKey)) {
			    LOG_RES.logger().debug(DEBUG_KEY, new Object[] {"getPolicies", "apiId", cacheKey});
			} else {
				Ehcache cache = this.getCache();
				Element cacheElement = getWrapper(() -> {
					return cache.get(cacheKey);
				});
				List<IPolicyInfo> infosList = extractListValue(cacheElement);
				if (CollectionUtils.neitherNullNorEmpty(infosList)) {
					// Returns a copy, so callers cannot change the cached list.
					return new ArrayList<IPolicyInfo>(infosList);
				}
			}
			return Collections.emptyList();
        }
    }

    @Override
    public int bumpCurrentInterval() {
        // -1 is returned only if run() was never executed.
        final int[] interval = new int[] {-1};
        executeWithWriteLock(new KeyedOperation<Serializable>("currentInterval") {
            @Override
            public void run() {
                interval[0] = doIncrementInterval();
            }
        });
        return interval[0];
    }
    
    /**
     * Increment the current interval at the correct cluster-wide scope
     * 
     * @return the current interval
     */
    protected int doIncrementInterval() {
    	// (EhCache is using TCCL to load MyPartition.class for MyPartition.converter.type=Java type. To match the Cache config.)
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
        	// Read while holding the "currentInterval" lock, so no other bump can interleave.
        	int interval = getCurrentInterval();
			// Only the controlling node advances and stamps the interval; other nodes return the
			// stored value unchanged. Example: the stored value is 4. The controlling node writes
			// 5 and the current time and returns 5; the others return 4.
			if (com.zallador.pg.pgmen.cache.CacheManager.instance().isControllingNodeInCluster()) {
	            interval++;
				this.getCache().put(new Element("currentInterval", Integer.valueOf(interval)));
				this.getCache().put(new Element("currentIntervalStartTime", Long.valueOf(System.currentTimeMillis())));
	        }
	        return interval;
        }
    }

    /**
     * Validate inputs for getPolicyInfo methods
     * 
     * @param policyName
     * @param policyType
     * @param key
     * @return true if inputs are good; false otherwise
     */
    private boolean checkPolicyInputs(final String policyName, final PolicyType policyType, final String key) {
        // Checks run in order, and only the first failing argument is logged.
        if (StringUtils.isEmpty(policyName)) {
            debugLog(DEBUG_KEY, new Object[] {GET_POLICY_INFO, "policyName", policyName});
            return false;
        }
        if (StringUtils.isEmpty(key)) {
        	debugLog(DEBUG_KEY, new Object[] {GET_POLICY_INFO, "serviceName", key});
            return false;
        }
        if (policyType == null) {
            debugLog(DEBUG_KEY, new Object[] {GET_POLICY_INFO, "policyType", null});
            return false;
        }
        return true;
    }

    @Override
    public IPolicyInfo getPolicyInfo(final String policyName,
			final PolicyType policyType, final String cacheKey) {
    	if (checkPolicyInputs(policyName, policyType, cacheKey)) {
    		List<IPolicyInfo> policies = getPolicies(cacheKey);
    		return RuntimePolicyCacheUtil.filterPolicyInfoList(policies, policyName, policyType);
    	}
    	return null;
	}

	public IPolicyInfo getPolicyInfo(final String policyName, final PolicyType policyType, final String apiId, final String scope) {
		IPolicyInfo policyInfo = null;
		if (!checkPolicyInputs(policyName, policyType, apiId)) {
			return null;
		}
        // A null scope returns null after logging.
        if (scope == null) {
            debugLog(DEBUG_KEY, new Object[] {GET_POLICY_INFO, "scope", null});
            return policyInfo;
        }
        List<IPolicyInfo> policies = null;
        // A scope equal to the API id means API level, so the cached list is read directly.
        if (scope.equals(apiId)) {
        	policies = this.getPolicies(apiId);
        } else {
            String method = BaseConfigManager.getMethodFromScopeKey(scope);
            String resource = BaseConfigManager.getResourceFromScopeKey(scope);
            // When method and resource parse to the same value, the scope is built with a null
            // method.
            if (method != null && method.equals(resource)) {
            	// May be some resource map to one single method.
            	policies = BaseConfigManager.collectScopedPolicies(apiId, new RuntimeScope(apiId, resource, null));
            } else {
            	policies = BaseConfigManager.collectScopedPolicies(apiId, new RuntimeScope(apiId, resource, method));
            }
        }
        return RuntimePolicyCacheUtil.filterPolicyInfoList(policies, policyName, policyType);
	}
    
    /**
     * Mildly un-generifying method to make the calling code a bit more readable
     * @param inElement
     * @return list of policies
     */
    @SuppressWarnings("unchecked")
	private List<IPolicyInfo> extractListValue(final Element inElement) {
    	List<IPolicyInfo> returnList = null;
    	if (inElement != null) {
    		Object valueObj = inElement.getValue();
    		// A non-list value yields null instead of a ClassCastException.
    		if (valueObj instanceof List) {
        		returnList = (List<IPolicyInfo>)valueObj;
    		}
    	}
    	return returnList;
    }

}
