/*
 * Holds one lazily built cache per CacheType. Each cache is made on first request from a supplier
 * registered in the static block or through addInitializer, and is returned cast to the caller's
 * class token. clear drops all built caches, so the next request builds fresh empty ones. The two
 * remove methods purge an API id from the list caches.
 */
package com.zallador.pg.cache;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public final class CacheManager {

    private static ConcurrentHashMap<CacheType, ICache<?, ?>> cacheMap = new ConcurrentHashMap<>();

    private static final ConcurrentHashMap<CacheType, Supplier<ICache<?, ?>>> initializers = new ConcurrentHashMap<>();

    private CacheManager() {
        // private constructor, prevent the instantiation of this class
    }

    static {
        addInitializer(CacheType.API_LOG_INVOCATION_POLICIES, APIGatewayCaches.ListPolicyActionCache::new);
        addInitializer(CacheType.THROTTLING_POLICIES, APIGatewayCaches.ListPolicyActionCache::new);
        addInitializer(CacheType.GLOBAL_POLICY_API_MAP, APIGatewayCaches.GlobalPolicyAPIMethodCache::new);
        addInitializer(CacheType.CONSUMER_TYPE_API_POLICY_ACTION, APIGatewayCaches.ConsumerTypeAPIPolicyActionCache::new);
        addInitializer(CacheType.API_GLOBAL_POLICY_MAP, APIGatewayCaches.APIGlobalPolicyCache::new);
    }

    @SuppressWarnings("unchecked")
    public static synchronized <K, V> ICache<K, V> getCache(CacheType cacheType, Class<? extends ICache<K, V>> clazz) {
        // A type with no registered initializer fails here with a NullPointerException. A cache
        // that has been built is reused until clear, even if its initializer is later replaced.
        cacheMap.computeIfAbsent(cacheType, k -> initializers.get(k).get());
        // Throws ClassCastException when the stored cache is not an instance of the requested
        // class.
        return clazz.cast(cacheMap.get(cacheType));
    }

    @SuppressWarnings("unchecked")
    public static synchronized <K, V> ICacheList<K, V> getCacheList(CacheType cacheType, Class<? extends ICacheList<K, V>> clazz) {
        cacheMap.computeIfAbsent(cacheType, k -> initializers.get(k).get());
        return clazz.cast(cacheMap.get(cacheType));
    }

    public static void addInitializer(CacheType cacheType, Supplier<ICache<?, ?>> initializer) {
        initializers.put(cacheType, initializer);
    }

    public static void clear() {
        cacheMap.clear();
    }

    public static void removeLogInvocationFromCache(String apiId) {
        ICacheList<String, String> cache = CacheManager.getCacheList(
                CacheType.API_LOG_INVOCATION_POLICIES, APIGatewayCaches.ListPolicyActionCache.class);

        cache.remove(apiId);

        // The key set is copied before filtering because removeValue below can delete keys from
        // the cache. Every key starting with apiId counts as a holder of that API, so apiId "a1"
        // selects "a1-m1".
        Set<String> holderKeySet = new HashSet<>(cache.keySet());
        List<String> apiHolderIds = holderKeySet.stream()
                .filter(id -> id.startsWith(apiId))
                .collect(Collectors.toList());

        for (String holderId : apiHolderIds) {
            List<String> policyActionIDs = cache.get(holderId);
            if (policyActionIDs != null) {
                for (String actionId : policyActionIDs) {
                    // Once a holder's last value is removed, removeValue also drops the holder
                    // key, because the emptied list equals an empty list.
                    cache.removeValue(holderId, actionId);
                }
            }
        }
    }

    public static void removeThrottlingFromCache(String apiId) {
        ICacheList<String, String> cache = CacheManager.getCacheList(
                CacheType.THROTTLING_POLICIES, APIGatewayCaches.ListPolicyActionCache.class);
        cache.remove(apiId);
    }
}
