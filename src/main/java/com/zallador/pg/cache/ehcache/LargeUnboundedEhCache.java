package com.zallador.pg.cache.ehcache;

import com.zallador.apigateway.cache.GatewayCache;

import net.sf.ehcache.Ehcache;

/**
 * An implementation of {@code GatewayUnboundedCache<K,V>} that delegates to ehcache net.sf.ehcache.Ehcache.
 *
 * @param <K> the object type for the cache keys
 * @param <V> the object type for the cached values
 */
public class LargeUnboundedEhCache<K, V>
    extends SmallUnboundedEhCache<K, V> {

    /**
     * Behaves exactly as SmallUnboundedEhCache. Only the reported type differs.
     */
    public LargeUnboundedEhCache(Ehcache cache) {
        super(cache);
    }

    @Override
    public GatewayCache.Type getType() {
        return GatewayCache.Type.LARGE_UNBOUNDED;
    }
}
