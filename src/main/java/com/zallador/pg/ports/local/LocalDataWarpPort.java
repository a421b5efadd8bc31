/*
 * Serves gateway entities locally by putting a lease-based server cache in front of a persistence
 * handler. Reads go through the cache, with the handler's entity lookup as the loader. A write
 * converts the incoming value to the configured entity class and caches it only when it is a
 * non-shell distributed entity whose primary node is this node. Every write is then saved through
 * the handler. Deletes evict the key from the cache, then delete it through the handler.
 */
package com.zallador.pg.ports.local;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.cache.LeaseBasedCacheServer;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataWarpPort;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.LocalPortConfig;

import java.util.Optional;

public class LocalDataWarpPort implements DataWarpPort<String, Object> {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
            .getLoggingProvider()
            .getLoggingResources(LocalDataWarpPort.class, ILoggerProvider.LoggingFacility.DATASPACE);

    private static final ILogger LOGGER = LOG_RES.logger();

    private LocalPortConfig config;
    private final PersistenceHandler<String, Object> handler;
    /**
     * Holds the lease term passed at construction; setLease changes it later.
     */
    private LeaseBasedCacheServer<String, Object> serverCache;
    /**
     * Compared against the primary node's host id; when null, this node is never treated as
     * primary.
     */
    private final String nodeName;

    public LocalDataWarpPort(LocalPortConfig config,
                             String nodeName,
                             PersistenceHandler<String, Object> handler,
                             long lease) {
        this.config = config;
        this.handler = handler;
        this.serverCache = new LeaseBasedCacheServer<>(lease);
        this.nodeName = nodeName;
        LOGGER.traceString(() -> "LocalDataWarpPort instantiated with node name: " + nodeName
                + ", configuration " + Optional.ofNullable(config).map(LocalPortConfig::toString).orElse("N/A")
                + ", PersistenceHandler class: "
                + Optional.ofNullable(handler).map(h -> h.getClass().toString()).orElse("N/A")
                + " and lease term: " + lease);
    }

    public void setLease(long lease) {
        serverCache.setLease(lease);
    }

    @Override
    public Object read(String key) {
        LOGGER.traceString(() -> "LocalDataWarpPort read - Reading key from server cache: " + key);
        // handler::getEntity is handed to the cache as the loader for this key.
        return serverCache.read(key, handler::getEntity);
    }

    @Override
    public Object write(String key, Object value) {

        LOG_RES.logger().traceString("LocalDataWarpPort write - Writing key "
                + key + " to server cache and saving in Elasticsearch.");
        ObjectMapper mapper = new ObjectMapper();
        // Maps whatever shape the value has, such as a map decoded from JSON, onto the configured
        // entity class; config is dereferenced here, so it must be non-null by the first write.
        GatewayEntity obj = mapper.convertValue(value, config.getEntityClass());
        // Entities that are not distributed, and distributed shells, are saved but never cached.
        if (obj instanceof GatewayEntity.DistributedEntity) {
            GatewayEntity.DistributedEntity dObj = (GatewayEntity.DistributedEntity) obj;
            if (!dObj.isShell() && isPrimary(dObj)) {
                LOGGER.debugString(() -> "Object " + key + " is not a shell and this is the primary node. Hence writing in the server cache.");
                serverCache.write(key, obj);
            }
        }
        // The handler's return value is the result whether or not the entity was cached.
        return handler.saveEntity(key, obj);
    }

    @Override
    public Object delete(String key) {
        LOGGER.traceString(() -> "LocalDataWarpPort delete - Removing " + key
                + " from the server cache and deleting from Elasticsearch.");
        // The cache entry is evicted before the persistent delete runs.
        serverCache.remove(key);
        return handler.deleteEntity(key);
    }

    @Override
    public Object delete(String key, Object value){
        // The value is ignored; deletion goes by key alone.
        return delete(key);
    }

    private boolean isPrimary(GatewayEntity.DistributedValue dObj) {
        if (nodeName == null) return false;

        // Plain string equality on host id, e.g. primary host "n1" with nodeName "n1" gives true
        // and caches the write.
        return dObj.getPrimaryNode().getHostId().equals(nodeName);
    }
}
