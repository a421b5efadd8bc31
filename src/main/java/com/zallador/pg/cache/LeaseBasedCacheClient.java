package com.zallador.pg.cache;

import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.cache.GatewayCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The gateway-side cache in front of a data warp. Values are kept in the gateway cache of their
 * type, each under a lease: a value read or written here is served from the cache until its lease
 * term has passed, and is then loaded again. A lease term of 0 or less never expires (a single
 * writer keeps the cache coherent then).
 *
 * @param <K> the object type for the cache keys
 * @param <V> the object type for the cached values
 */
public class LeaseBasedCacheClient<K, V> {

    private final Function<CacheableType, GatewayCache<K, V>> cacheSupplier;
    private final CacheableType type;
    private volatile long lease;

    /**
     * When the lease of each cached key ends, in milliseconds since the epoch.
     */
    private final Map<K, Long> leases = new ConcurrentHashMap<>();

    public LeaseBasedCacheClient(Function<CacheableType, GatewayCache<K, V>> cacheSupplier, CacheableType type,
            long lease) {
        this.cacheSupplier = cacheSupplier;
        this.type = type;
        this.lease = lease;
    }

    /**
     * Sets the lease term, in milliseconds, for the values cached from now on.
     */
    public void setLease(long lease) {
        this.lease = lease;
    }

    /**
     * The cached value while its lease holds; else the value the loader gives, which is cached
     * under a new lease (a null value is removed from the cache).
     */
    public V read(K key, Function<K, V> loader) {
        GatewayCache<K, V> cache = cacheSupplier.apply(type);
        V value = cache.read(key);
        Long end = leases.get(key);
        if (value != null && end != null && end >= System.currentTimeMillis()) {
            return value;
        }
        return store(cache, key, loader.apply(key));
    }

    /**
     * Caches the value under a new lease and returns it; a null value removes the key.
     */
    public V write(K key, V value) {
        return store(cacheSupplier.apply(type), key, value);
    }

    /**
     * Removes the key from the cache.
     */
    public void remove(K key) {
        leases.remove(key);
        cacheSupplier.apply(type).remove(key);
    }

    /**
     * The cached value, whether or not its lease holds, without loading it; null when not cached.
     */
    public V peek(K key) {
        return cacheSupplier.apply(type).read(key);
    }

    private V store(GatewayCache<K, V> cache, K key, V value) {
        if (value == null) {
            leases.remove(key);
            cache.remove(key);
        } else {
            long term = lease;
            leases.put(key, term > 0 ? System.currentTimeMillis() + term : Long.MAX_VALUE);
            cache.write(key, value);
        }
        return value;
    }
}
