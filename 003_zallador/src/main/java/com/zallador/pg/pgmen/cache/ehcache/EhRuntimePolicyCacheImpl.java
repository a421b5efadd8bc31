/*
 * Keeps runtime policies in an Ehcache cache, where each entry is keyed by an API id (or by the
 * scope key for a ScopedEventPolicyInfo) and holds a list of policy infos, alongside one reserved
 * entry that holds the current interval as an Integer. Each public write (add, remove, remove-all,
 * interval bump) wraps its matching do* method in executeWithWriteLock, and that method does the
 * cache read-modify-write. Reads take no lock and run inside a ContextClassLoaderSetter. Scoped
 * lookups whose scope differs from the API id are answered by ConfigManager instead of this cache.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.CacheTypes;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;
import com.zallador.pg.pgmen.cache.RuntimePolicyCacheUtil;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.policy.IntervalManager;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

public class EhRuntimePolicyCacheImpl extends EhcacheCacheImplementationBase implements RuntimePolicyCache {
    /**
     * Loader passed to PgMenException so that its message key is resolved through the logging
     * resources' loader.
     */
    final ClassLoader CLASS_LOADER = LOG_RES.loader();
    /** Fixed String Key for retireving the current MEN interval from runtime policy cache.  */
    public static final String CURRENT_INTERVAL_KEY = "currentInterval";

    /** The cache identifier for Ehcache's implementation of the runtime policy cache. */
    public static final String CACHE_NAME = "RuntimePolicyCache";
    
    
    /** Default cache creation. */
    protected EhRuntimePolicyCacheImpl(CacheManager inFacade) {
        super(inFacade, CACHE_NAME);
    }

    @Override
    protected String getBundleName() {
        return LOG_RES.bundleName();
    }

    @Override
    public int getCurrentInterval() {
        // A missing interval entry, or one with a null value, logs a warning and yields 0 instead
        // of throwing.
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            int interval = 0;
            Element keyedEl = getCache().get(CURRENT_INTERVAL_KEY);
            if (keyedEl == null || keyedEl.getValue() == null) {
                LOG_RES.logger().warn("0204.0013", new Object[]{CacheTypes.CCC,CURRENT_INTERVAL_KEY});
            } else {
                interval = getElementValue(keyedEl, Integer.class).intValue();
            }
            return interval;
        }
    }

    @Override
    public Set<String> listServices() {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            HashSet<String> returnSet = new HashSet<>();
            // The cache's keys include the reserved interval key, which is filtered out, so keys
            // {currentInterval, api1, api2} give {api1, api2}.
            @SuppressWarnings("unchecked")
            List<String> keys = getCache().getKeys();
            for (String nextkey : keys) {
                if (!CURRENT_INTERVAL_KEY.equals(nextkey)) {
                    returnSet.add(nextkey);
                }
            }
            return returnSet;
        }
    }

    @Override
    public void addPolicy(final IPolicyInfo policyInfo) {
        if (policyInfo == null) {
            LOG_RES.logger().debug("0204.0101", new Object[]{"addPolicy", "policyInfo", null});
            return;
        }
        // Key selection matches doAddPolicy; a null key throws here, before any lock is taken or
        // anything is written.
        String key = policyInfo.getApiId();
        if (policyInfo instanceof ScopedEventPolicyInfo) {
            key = ((ScopedEventPolicyInfo)policyInfo).getScopeKey();
        }
        if (key == null) {
            LOG_RES.logger().error("0200.0026", new Object[] {policyInfo.getName()});
            throw new PgMenException(getBundleName(), "0200.0026", new Object[] {policyInfo.getName()}, CLASS_LOADER);
        } else {
            // The lock key is the interval key, not the policy's key, so every write operation in
            // this class, interval bumps included, is serialized on that single key.
            executeWithWriteLock(new KeyedOperation<Serializable>(CURRENT_INTERVAL_KEY) {
                @Override
                public void run() {
                    doAddPolicy(policyInfo);
                }
            });
        }
    }
    
    protected void doAddPolicy(IPolicyInfo policyInfo) {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            Ehcache myCache = getCache();
            String key = policyInfo.getApiId();
            if (policyInfo instanceof ScopedEventPolicyInfo) {
                key = ((ScopedEventPolicyInfo)policyInfo).getScopeKey();
            }
            
            // The get and the put are separate cache calls, so this runs under the write lock to
            // keep concurrent writers from overwriting each other's lists. An equal policy already
            // in the list is removed first, so re-adding replaces it instead of duplicating it,
            // and the whole list is then stored back as a new Element.
            List<IPolicyInfo> policyList = extractListValue(myCache.get(key));
            if (policyList == null) {
                policyList = new ArrayList<>();
            }
            if (RuntimePolicyCacheUtil.removePolicyFromList(policyList, policyInfo)) {
                LOG_RES.logger().debug("0200.0021", new Object[] {
                        policyInfo.getReportName(), key});
            }
            policyList.add(policyInfo);
            myCache.put(new Element(key, policyList));
        }
    }

    @Override
    public void removePolicy(final IPolicyInfo policyInfo) {
        if (policyInfo == null) {
            LOG_RES.logger().debug("0204.0101", new Object[]{"removePolicy", "policyInfo", null});
            return;
        }
        executeWithWriteLock(new KeyedOperation<Serializable>(CURRENT_INTERVAL_KEY) {
            @Override
            public void run() {
                doRemove(policyInfo);
            }
        });
        
    }
    
    protected void doRemove(IPolicyInfo policyInfo) {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            Ehcache myCache = getCache();
            String key = policyInfo.getApiId();
            if (policyInfo instanceof ScopedEventPolicyInfo) {
                key = ((ScopedEventPolicyInfo) policyInfo).getScopeKey();
            }
            
            // When nothing is stored under the key, a warning is logged and no entry is created.
            List<IPolicyInfo> policyList = extractListValue(myCache.get(key));
            if (policyList == null) {
                LOG_RES.logger().warn("0200.0024", new Object[] {key, policyInfo});
                return;
            }
            if (!RuntimePolicyCacheUtil.removePolicyFromList(policyList, policyInfo)) {
                LOG_RES.logger().warn("0200.0024", new Object[] {key, policyInfo});
            }
            // Written even when nothing was removed.
            myCache.put(new Element(key, policyList));
        }
    }

    @Override
    public void removePolicies(final String cacheKey) {
        // A null or empty key is only debug-logged, and the write lock is not taken.
        if (StringUtils.isEmpty(cacheKey)) {
            LOG_RES.logger().debug("0204.0101", new Object[]{"removePolicies", "serviceName", cacheKey});
            return;
        }
        executeWithWriteLock(new KeyedOperation<Serializable>(CURRENT_INTERVAL_KEY) {
            @Override
            public void run() {
                doRemovePolicies(cacheKey);
            }
        });
    }
    
    protected void doRemovePolicies(String cacheKey) {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            // Drops the whole policy list for the key; false only means nothing was stored under
            // it.
            boolean isRemoved = getCache().remove(cacheKey);
            if (!isRemoved) {
                LOG_RES.logger().debug("0200.0025", new Object[] {cacheKey});
            }
        }
    }

    /* A non-empty list returned is a copy, so that the policy list can be calculated without messing with the cache */
    @Override
    public List<IPolicyInfo> getPolicies(final String cacheKey) {
        // A null from the helper becomes an immutable empty list, so callers never receive null;
        // any non-empty result is a copy, and changing it leaves the cached list untouched.
        List<IPolicyInfo> policyList = policiesForService(cacheKey);
        return policyList == null ? Collections.<IPolicyInfo>emptyList() : policyList;
    }

    private List<IPolicyInfo> policiesForService(String cacheKey) {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            List<IPolicyInfo> policyList = null;
            if (StringUtils.isEmpty(cacheKey)) {
                LOG_RES.logger().debug("0204.0101", new Object[]{"removePolicies", "apiId", cacheKey});
            } else {
                // Only a non-empty stored list is copied; a missing entry, a non-list value or an
                // empty list all give null.
                List<IPolicyInfo> infosList = extractListValue(getCache().get(cacheKey));
                if (CollectionUtils.neitherNullNorEmpty(infosList)) {
                    policyList = new ArrayList<>();
                    policyList.addAll(infosList);
                }
            }
            return policyList;
        }
    }

    @Override
    public int bumpCurrentInterval() {
        // The operation's run() cannot return a value, so we prepare an array
        // to carry the result out of it.
        final int[] interval = {-1};
        executeWithWriteLock(new KeyedOperation<Serializable>(CURRENT_INTERVAL_KEY) {
            @Override
            public void run() {
                interval[0] = doIncrementInterval();
            }
        });
        return interval[0];
    }
    
    /**
     * Increments the current interval while the write lock is held.
     * 
     * @return A new interval value if a MEN instance is controlling
     *         node in its cluster, otherwise the current interval.
     */
    protected int doIncrementInterval() {
        int interval = 0;
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            // The starting value comes from IntervalManager instead of this cache's entry. Only
            // the controlling node increments it and writes it back, so a current value of 7
            // becomes 8, stored and returned, while on any other node 7 is returned and nothing is
            // written.
            interval = IntervalManager.inst().getCurrentInterval();
            if (CacheManager.inst().isControllingNodeInCluster()) {
                interval++;
                getCache().put(new Element(CURRENT_INTERVAL_KEY, Integer.valueOf(interval)));
            }
            return interval;
        }
    }

    /**
     * Checks name, key and type in that order, stopping at the first missing one and debug-logging
     * which it was.
     */
    private boolean checkPolicyInputs(String policyName, PolicyType policyType, String key) {
        if (StringUtils.isEmpty(policyName)) {
            LOG_RES.logger().debug("0204.0101", new Object[]{"getPolicyInfo", "policyName", policyName});
            return false;
        }
        if (StringUtils.isEmpty(key)) {
            LOG_RES.logger().debug("0204.0101", new Object[]{"getPolicyInfo", "serviceName", key});
            return false;
        }
        if (policyType == null) {
            LOG_RES.logger().debug("0204.0101", new Object[]{"getPolicyInfo", "policyType", null});
            return false;
        }
        return true;
    }

    @Override
    public IPolicyInfo getPolicyInfo(String policyName, PolicyType policyType, String cacheKey) {
        // Invalid inputs give null; valid ones filter a copy of the key's list by name and type.
        if (checkPolicyInputs(policyName, policyType, cacheKey)) {
            List<IPolicyInfo> policies = getPolicies(cacheKey);
            return RuntimePolicyCacheUtil.filterPolicyInfoList(policies, policyName, policyType);
        }
        return null;
    }

    @Override
    public IPolicyInfo getPolicyInfo(String policyName, PolicyType policyType, String apiId, String scope) {
        IPolicyInfo policyInfo = null;
        if (!checkPolicyInputs(policyName, policyType, apiId)) {
            return null;
        }
        // A null scope gives null after the other inputs have passed.
        if (scope == null) {
            LOG_RES.logger().debug("0204.0101", new Object[]{"getPolicyInfo", "scope", null});
            return policyInfo;
        }
        List<IPolicyInfo> policies = null;
        // A scope equal to the API id means API-level policies, read straight from this cache; any
        // other scope is parsed into method and resource and collected through ConfigManager.
        if (scope.equals(apiId)) {
            policies = getPolicies(apiId);
        } else {
            String method = ConfigManager.getMethodFromScopeKey(scope);
            String resource = ConfigManager.getResourceFromScopeKey(scope);
            
            // When the parsed method equals the resource, the RuntimeScope is built with a null
            // method; otherwise the parsed method is passed.
            if (method != null && method.equals(resource)) {
                policies = ConfigManager.collectScopedPolicies(apiId, new RuntimeScope(apiId, resource, null));
            } else {
                policies = ConfigManager.collectScopedPolicies(apiId, new RuntimeScope(apiId,  resource, method));
            }
        }
        return RuntimePolicyCacheUtil.filterPolicyInfoList(policies, policyName, policyType);
    }

    @Override
    public CacheTypes getCacheType() {
        return CacheTypes.CCC;
    }

    /**
     * Returns the cached list object itself, not a copy, so the callers that add or remove entries
     * must put it back for the change to be stored; a missing element or a value that is not a
     * List gives null.
     */
    private List<IPolicyInfo> extractListValue(Element inElement) {
    
        List<IPolicyInfo> returnList = null;
        
        if (inElement != null) {
            Object valueObj = inElement.getValue();
            if (valueObj instanceof List) {
                @SuppressWarnings("unchecked")
                List<IPolicyInfo> retList = (List<IPolicyInfo>) valueObj;
                returnList = retList;
            }
        }
        
        return returnList;
    }

}
