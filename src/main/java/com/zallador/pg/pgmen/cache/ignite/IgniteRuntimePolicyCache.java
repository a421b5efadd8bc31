/*
 * Holds runtime policies in an Ignite cache named "RuntimePolicyCache". Each key is an API id or a
 * scope key and maps to a list of IPolicyInfo, alongside two reserved keys that track the current
 * interval number and its start time. Every mutating operation runs inside executeWithWriteLock
 * with a KeyedOperation on "currentInterval", so policy writes and interval bumps share one lock
 * key. Reads go straight to the cache without that lock, and list reads return copies. Only the
 * controlling cluster node advances the interval.
 */
package com.zallador.pg.pgmen.cache.ignite;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.CacheTypes;
import com.zallador.pg.pgmen.cache.KeyedOperation;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;
import com.zallador.pg.pgmen.cache.RuntimePolicyCacheUtil;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.utils.CollectionUtils;
import com.webmethods.sc.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.query.QueryCursor;

public class IgniteRuntimePolicyCache extends IgniteCacheImplementationBase<String,Object> implements RuntimePolicyCache {

    public IgniteRuntimePolicyCache(Ignite igniteRuntime) {
        super("RuntimePolicyCache", igniteRuntime);
        // The cache is created in the constructor, so it exists before any other method runs.
        createCache(true, CacheAtomicityMode.TRANSACTIONAL, 100000);
    }

    @Override
    public int getCurrentInterval() {
        // A missing value logs a warning and yields 0; getCurrentIntervalStartTime does the same.
        Integer value = (Integer) cache.get("currentInterval");
        if (value != null) {
            return value;
        }
        LOG_RES.logger().warn("0204.0013", new Object[]{CacheTypes.CCC, "currentInterval"});
        return 0;
    }

    @Override
    public long getCurrentIntervalStartTime() {
        Long value = (Long) cache.get("currentIntervalStartTime");
        if (value != null) {
            return value;
        }
        LOG_RES.logger().warn("0204.0013", new Object[]{CacheTypes.CCC, "currentIntervalStartTime"});
        return 0;
    }

    @Override
    public int bumpCurrentInterval() {

        // The controlling-node flag is read before the lock is taken. The one-element array
        // carries the result out of the anonymous operation and stays -1 if run is never executed.
        final boolean finalIsControllingNodeInCluster = CacheManager.instance().isControllingNodeInCluster();
        final int[] interval = {-1};
        executeWithWriteLock(new KeyedOperation<String>("currentInterval") {
            @Override
            public void run() {
                interval[0] = doIncrementInterval(finalIsControllingNodeInCluster);
            }
        });
        return interval[0];
    }

    /**
     * Example: a controlling node with stored interval 4 writes 5 plus the current time and
     * returns 5. Any other node returns 4 and writes nothing.
     */
    protected int doIncrementInterval(boolean finalIsControllingNodeInCluster) {
        int interval = getCurrentInterval();
        if (finalIsControllingNodeInCluster) {
            interval = interval + 1;
            cache.put("currentInterval", interval);
            cache.put("currentIntervalStartTime", System.currentTimeMillis());
        }
        return interval;
    }

    @Override
    public void addPolicy(IPolicyInfo policyInfo) {
        // A null policy is ignored after a debug log. A policy with no API id or scope key throws
        // PgMenException; only addPolicy checks this, and updatePolicy does not.
        if (policyInfo == null) {
            LOG_RES.logger().debug("0204.0101", new Object[]{"addPolicy", "policyInfo", null});
            return;
        }

        String key = policyInfo.getApiId();
        if (policyInfo instanceof ScopedEventPolicyInfo) {
            key = ((ScopedEventPolicyInfo) policyInfo).getScopeKey();
        }

        if (key == null) {
            LOG_RES.logger().error("0200.0026", new Object[]{policyInfo.getName()});
            throw new PgMenException(LOG_RES.bundleName(), "0200.0026", new Object[]{policyInfo.getName()}, LOG_RES.loader());
        }

        final IPolicyInfo finalPolicyInfo = policyInfo;
        executeWithWriteLock(new KeyedOperation<String>("currentInterval") {
            @Override
            public void run() {
                doAddPolicy(finalPolicyInfo);
            }
        });
    }

    @Override
    public void updatePolicy(IPolicyInfo policyInfo) {
        // The interface's default updatePolicy runs first, then the policy is re-added under the
        // write lock.
        RuntimePolicyCache.super.updatePolicy(policyInfo);
        final IPolicyInfo finalPolicyInfo = policyInfo;
        executeWithWriteLock(new KeyedOperation<String>("currentInterval") {
            @Override
            public void run() {
                doAddPolicy(finalPolicyInfo);
            }
        });
    }

    /**
     * Read-modify-write on the key's list: an existing match, as decided by
     * RuntimePolicyCacheUtil.removePolicyFromList, is dropped, and the policy is appended at the
     * end. The whole list is then written back with put.
     */
    private void doAddPolicy(IPolicyInfo policyInfo) {
        String key = policyInfo.getApiId();
        if (policyInfo instanceof ScopedEventPolicyInfo) {
            key = ((ScopedEventPolicyInfo) policyInfo).getScopeKey();
        }
        List<IPolicyInfo> policyList = (List<IPolicyInfo>) cache.get(key);
        if (policyList == null) {
            policyList = new ArrayList<>();
        }
        if (RuntimePolicyCacheUtil.removePolicyFromList(policyList, policyInfo)) {
            LOG_RES.logger().debug("0200.0021", new Object[]{policyInfo.getReportName(), key});
        }
        policyList.add(policyInfo);
        cache.put(key, policyList);
    }

    @Override
    public void removePolicy(IPolicyInfo policyInfo) {
        if (policyInfo == null) {
            LOG_RES.logger().debug("0204.0101", new Object[]{"removePolicy", "policyInfo", null});
            return;
        }

        final IPolicyInfo finalPolicyInfo = policyInfo;
        executeWithWriteLock(new KeyedOperation<String>("currentInterval") {
            @Override
            public void run() {
                doRemove(finalPolicyInfo);
            }
        });
    }

    /**
     * A missing list logs a warning and writes nothing. A policy absent from the list also logs a
     * warning, but the unchanged list is still put back. An emptied list stays stored under its
     * key.
     */
    protected void doRemove(IPolicyInfo policyInfo) {
        String key = policyInfo.getApiId();
        if (policyInfo instanceof ScopedEventPolicyInfo) {
            key = ((ScopedEventPolicyInfo) policyInfo).getScopeKey();
        }
        List<IPolicyInfo> policyList = (List<IPolicyInfo>) cache.get(key);
        if (policyList == null) {
            LOG_RES.logger().warn("0200.0024", new Object[]{key, policyInfo});
            return;
        }
        if (!RuntimePolicyCacheUtil.removePolicyFromList(policyList, policyInfo)) {
            LOG_RES.logger().warn("0200.0024", new Object[]{key, policyInfo});
        }
        cache.put(key, policyList);
    }

    @Override
    public void removePolicies(final String serviceName) {
        // An empty service name is ignored after a debug log.
        if (StringUtils.isEmpty(serviceName)) {
            LOG_RES.logger().debug("0204.0101", new Object[]{"removePolicies", "serviceName", serviceName});
            return;
        }

        executeWithWriteLock(new KeyedOperation<String>("currentInterval") {
            @Override
            public void run() {
                doRemovePolicies(serviceName);
            }
        });
    }

    protected void doRemovePolicies(String cacheKey) {
        // Removes the whole entry, so every policy under that key goes. An absent key only
        // produces a debug log.
        boolean isRemoved = cache.remove(cacheKey);
        if (!isRemoved) {
            LOG_RES.logger().debug("0200.0025", new Object[]{cacheKey});
        }
    }

    @Override
    public List<IPolicyInfo> getPolicies(String cacheKey) {
        // Never returns null: an empty key, a missing entry or an empty list all give an empty
        // list.
        List<IPolicyInfo> policyList = policiesForService(cacheKey);
        return policyList == null ? Collections.<IPolicyInfo>emptyList() : policyList;
    }


    private List<IPolicyInfo> policiesForService(String cacheKey) {
        List<IPolicyInfo> policyList = null;
        if (StringUtils.isEmpty(cacheKey)) {
            LOG_RES.logger().debug("0204.0101", new Object[]{"removePolicies", "apiId", cacheKey});
        } else {
            List<IPolicyInfo> infosList = (List<IPolicyInfo>) cache.get(cacheKey);
            if (CollectionUtils.neitherNullNorEmpty(infosList)) {
                // Copies the cached list, so callers can change the result without touching the
                // list read from the cache.
                policyList = new ArrayList<>();
                policyList.addAll(infosList);
            }
        }
        return policyList;
    }

    @Override
    public IPolicyInfo getPolicyInfo(String policyName, PolicyType policyType, String cacheKey) {
        if (checkPolicyInputs(policyName, policyType, cacheKey)) {
            List<IPolicyInfo> policies = getPolicies(cacheKey);
            return RuntimePolicyCacheUtil.filterPolicyInfoList(policies, policyName, policyType);
        } else {
            return null;
        }

    }

    /**
     * Checks the name, then the key, then the type; the first failure logs at debug and returns
     * false.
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

    public IPolicyInfo getPolicyInfo(String policyName, PolicyType policyType, String apiId, String scope) {
        IPolicyInfo policyInfo = null;
        if (!checkPolicyInputs(policyName, policyType, apiId)) {
            return null;
        }

        if (scope == null) {
            LOG_RES.logger().debug("0204.0101", new Object[]{"getPolicyInfo", "scope", null});
            return policyInfo;
        }

        List<IPolicyInfo> policies = null;
        // A scope equal to apiId reads the API-level list directly. Any other scope is split into
        // method and resource by BaseConfigManager, and the matching scoped policies are
        // collected.
        if (scope.equals(apiId)) {
            policies = getPolicies(apiId);
        } else {
            final String method = BaseConfigManager.getMethodFromScopeKey(scope);
            final String resource = BaseConfigManager.getResourceFromScopeKey(scope);

            // When method and resource are equal, the method is passed as null to RuntimeScope.
            if (method != null && method.equals(resource)) {
                policies = BaseConfigManager.collectScopedPolicies(apiId, new RuntimeScope(apiId, resource, null));
            } else {
                policies = BaseConfigManager.collectScopedPolicies(apiId, new RuntimeScope(apiId, resource, method));
            }
        }
        return RuntimePolicyCacheUtil.filterPolicyInfoList(policies, policyName, policyType);
    }

    /**
     * Returns every key except the two interval keys, so scope keys are included along with API
     * ids.
     */
    @Override
    public Set<String> listServices() {
        HashSet<String> serviceSet = new HashSet<>();
        QueryCursor<Cache.Entry<String, Object>> result = getAllCacheElements();

        for(Cache.Entry<String, Object> e : result) {
            String key = e.getKey();
            if("currentInterval".equals(key) || "currentIntervalStartTime".equals(key)) {
                continue;
            }
            serviceSet.add(key);
        }
        return serviceSet;
    }
}
