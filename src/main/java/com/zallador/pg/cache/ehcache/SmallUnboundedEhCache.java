package com.zallador.pg.cache.ehcache;

import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.cache.GatewayUnboundedCache;
import com.zallador.pg.cache.DefaultBoundedCache;

import net.sf.ehcache.Ehcache;

/**
 * An implementation of {@code GatewayUnboundedCache<K,V>} that delegates to ehcache net.sf.ehcache.Ehcache.
 *
 * @param <K> the object type for the cache keys
 * @param <V> the object type for the cached values
 */
public class SmallUnboundedEhCache<K, V>
    extends DefaultBoundedCache<K, V>
    implements GatewayUnboundedCache<K, V> {

    public SmallUnboundedEhCache(Ehcache cache) {
        super(cache);
    }

    /**
     * The reader is never called. A miss returns null and loads nothing, so entries arrive only
     * through write or computeIfAbsent.
     */
    @Override
    public V read(K key, Reader<K, V> reader) {
        return read(key);
    }

    @Override
    public GatewayCache.Type getType() {
        return GatewayCache.Type.SMALL_UNBOUNDED;
    }

}
