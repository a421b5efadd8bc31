/*
 * Maintains a reverse map from a key to a set of ids, backed by a multi-gateway persistence
 * handler and a lease-based server cache. Reads fetch the id set through the cache, which loads
 * the handler's stored ids on a miss. Writes merge new ids into the stored set, cache the merged
 * set and register the key under each new id. Deletes remove the key from the ids involved, then
 * either cache an empty set or evict the entry.
 */
package com.zallador.pg.ports.local;

import com.zallador.apigateway.ds.ConcurrentHashSet;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.cache.LeaseBasedCacheServer;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataWarpPort;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.GatewayReverseMapPayload;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

public class LocalReverseMapDWPort implements DataWarpPort<String, GatewayReverseMapPayload> {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
            .getLoggingProvider()
            .getLoggingResources(LocalReverseMapDWPort.class, ILoggerProvider.LoggingFacility.DATASPACE);
    private static final ILogger LOGGER = LOG_RES.logger();

    private final PersistenceHandler.MultiGatewayPersistenceHandler<String, GatewayReverseMapPayload> handler;
    /**
     * Cached values are GatewayReverseMapPayload instances holding ConcurrentHashSet ids.
     */
    private LeaseBasedCacheServer<String, GatewayReverseMapPayload> serverCache;

    public LocalReverseMapDWPort(PersistenceHandler.MultiGatewayPersistenceHandler<String, GatewayReverseMapPayload> handler,
                                 long lease) {
        this.handler = handler;
        this.serverCache = new LeaseBasedCacheServer<>(lease);

        LOGGER.traceString(()-> "LocalReverseMapDWPort instantiated with persistence handler: "
                + handler.getClass() + " and lease term: " + lease);
    }

    public void setLease(long lease) {
        this.serverCache.setLease(lease);
    }

    @Override
    public GatewayReverseMapPayload read(String key) {
        LOGGER.debugString(()-> "LocalReverseMapDWPort read invoked with key: " + key
                + ", reading from server cache or Elasticsearch in case of a cache miss...");
        // On a miss, the loader copies the handler's ids into a fresh ConcurrentHashSet; when the
        // handler has none, the payload holds null ids rather than an empty set.
        return serverCache.read(key, k -> {
            Collection<String> ids = handler.getIds(k);
            return ids == null ? new GatewayReverseMapPayload(null) : new GatewayReverseMapPayload(new ConcurrentHashSet<>(ids));
        });
    }

    @Override
    public GatewayReverseMapPayload write(String key, GatewayReverseMapPayload value) {
        LOGGER.debugString(()-> "LocalReverseMapDWPort write invoked with key: " + key
                + " and value: " + Optional.ofNullable(value).map(GatewayReverseMapPayload::toString).orElse("N/A"));

        GatewayReverseMapPayload result;
        // A null value or null ids skips storage entirely and returns an empty payload, touching
        // neither the cache nor the handler.
        if (value == null || value.getIds() == null) {

            result = new GatewayReverseMapPayload(new ConcurrentHashSet<>());
        } else {
            // The merge starts from the handler's stored ids, not the cached entry. Example:
            // stored {a,b} and incoming {b,c} give {a,b,c}, which is cached and returned.
            Collection<String> oldIds = handler.getIds(key);
            ConcurrentHashSet<String> dbIds = oldIds == null ? new ConcurrentHashSet<>() : new ConcurrentHashSet<>(oldIds);
            dbIds.addAll(value.getIds());
            result = new GatewayReverseMapPayload(dbIds);

            LOGGER.traceString(()-> "Writing key: " + key + " to server cache and to Elasticsearch....");
            serverCache.write(key, result);
            // Only incoming ids get addKeys, so in the example b and c each get this key with the
            // incoming primary node, while a is left as is.
            for (String id : value.getIds()) {
                handler.addKeys(id, Collections.singletonList(key), value.getPrimaryNode());
            }
        }
        return result;
    }

    @Override
    public GatewayReverseMapPayload delete(String key) {
        LOGGER.debugString(()-> "LocalReverseMapDWPort delete invoked with key: " + key
                + ", reading the reverse map payload and then deleting from Elasticsearch");
        // Reads through the cache, so a cached entry can decide which ids are cleared.
        GatewayReverseMapPayload result = read(key);
        if (result == null || result.getIds() == null) {
            return new GatewayReverseMapPayload(new ConcurrentHashSet<>());
        } else {
            for (String id : result.getIds()) {
                handler.deleteId(id, Collections.singletonList(key));
            }
            // Leaves an empty-set entry cached for the key instead of evicting it, unlike the
            // two-argument delete.
            serverCache.write(key, new GatewayReverseMapPayload(new ConcurrentHashSet<>()));
            return new GatewayReverseMapPayload(new ConcurrentHashSet<>());
        }
    }

    @Override
    public GatewayReverseMapPayload delete(String key, GatewayReverseMapPayload value) {
        LOGGER.debugString(()-> "LocalReverseMapDWPort delete invoked with key: " + key
                + " and value " + Optional.ofNullable(value).map(GatewayReverseMapPayload::toString).orElse("N/A")
                + ", deleting from Elasticsearch");
        // Returns null on every path, unlike the one-argument delete, which returns an empty
        // payload.
        if (value == null || value.getIds() == null) {
            return null;
        }
        // Here the cache entry is evicted, and only the ids in the given value lose the key; other
        // stored ids keep it.
        serverCache.remove(key);
        for (String id : value.getIds()) {
            handler.deleteId(id, Collections.singletonList(key));
        }
        return null;
    }
}
