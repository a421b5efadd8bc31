package com.zallador.apigateway.cache;

/**
 * A gateway cache that never evicts: its entries stay until they are removed.
 *
 * @param <K> the object type for the cache keys
 * @param <V> the object type for the cached values
 */
public interface GatewayUnboundedCache<K, V> extends GatewayCache<K, V> {
}
