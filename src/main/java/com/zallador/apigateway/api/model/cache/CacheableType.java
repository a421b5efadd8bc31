package com.zallador.apigateway.api.model.cache;

/**
 * A kind of data that the gateway caches and replicates, named by the cache it goes to.
 */
public interface CacheableType {
}
