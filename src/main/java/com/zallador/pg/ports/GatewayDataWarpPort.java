/*
 * Stores and retrieves gateway entities by string key, combining a lease-based cache client with
 * two ring data warps taken from the dataspace. Reads go through the cache, with the active ring
 * supplying the value on a miss. Writes go to the active ring first, and whatever the ring returns
 * is cached; distributed entities also get their shell object written to the tertiary ring.
 * Deletes remove the entry from the active ring, then from the tertiary ring if the removed value
 * was distributed, and finally evict the key from the cache. Raw ring results pass through conv to
 * become the configured entity class.
 */
package com.zallador.pg.ports;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.pg.cache.LeaseBasedCacheClient;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.datawarp.DataWarpPort;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.ring.ActiveRingHeader;
import com.zallador.pg.ports.ring.ActiveRingWarpPort;
import com.zallador.pg.warps.ring.ActiveRingDataWarp;
import com.zallador.pg.warps.ring.TertiaryRingDataWarp;

public class GatewayDataWarpPort implements DataWarpPort<String, GatewayEntity> {
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
            GatewayDataWarpPort.class, ILoggerProvider.LoggingFacility.DATASPACE);
    private static final ILogger LOGGER = LOG_RES.logger();
    private final DataSpace dataSpace;
    private final ActiveRingDataWarp ring;
    private final TertiaryRingDataWarp tertiaryRing;
    private final GatewayPortConfig config;
    private final LeaseBasedCacheClient<String, GatewayEntity> cacheClient;

    public GatewayDataWarpPort(final DataSpace dataSpace, final GatewayPortConfig config,
                               final LeaseBasedCacheClient<String, GatewayEntity> cacheClient) {
        this.dataSpace = dataSpace;
        this.config = config;
        // Both warps are resolved once, here, so the dataspace must already supply them when this
        // port is built.
        this.ring = this.dataSpace.getDataWarp(ActiveRingDataWarp.class);
        this.tertiaryRing = this.dataSpace.getDataWarp(TertiaryRingDataWarp.class);
        this.cacheClient = cacheClient;
    }

    @Override
    public GatewayEntity read(String key) {
        LOGGER.debugString(() -> "GatewayDataWarpPort read invoked with key: " + key + ", reading from cache client");
        // The ring port is looked up from the config on every call rather than cached in a field.
        ActiveRingWarpPort ringPort = ring.getPort(config);

        // On a cache miss the entity is read from the ring
        return cacheClient.read(key, (k) -> {
            // The ring is addressed by a header made of the config's cacheable type plus the key.
            // Its raw result is converted before the cache loader returns it.
            Object b = ringPort.read(new ActiveRingHeader(config.getType(), k));

            return conv(b);
        });
    }

    @Override
    public GatewayEntity write(String key, GatewayEntity value) {
        LOGGER.debugString(() -> "GatewayDataWarpPort write invoked with key: " + key + ", writing to cache client (primary and " +
                "secondary DCs) and also writing the shell object to the tertiary DCs in the ring");
        ActiveRingWarpPort ringPort = ring.getPort(config);
        ActiveRingWarpPort tertiaryRingPort = tertiaryRing.getPort(config);

        // The cache receives the converted value that the ring write returned, not the argument
        // itself. A null ring result is passed on to the cache as null.
        GatewayEntity result = cacheClient.write(key, conv(ringPort.write(new ActiveRingHeader(config.getType(), key), value)));

        // Also write to the tertiary ring if the data object is distributed
        if (value instanceof GatewayEntity.DistributedEntity) {
            GatewayEntity.DistributedEntity dObj = (GatewayEntity.DistributedEntity) value;
            tertiaryRingPort.write(new ActiveRingHeader(config.getType(), key), dObj.getShellObject());
        }

        return result;
    }

    @Override
    public GatewayEntity delete(String key) {
        LOGGER.debugString(() -> "GatewayDataWarpPort delete invoked with key: " + key + ", deleting from the primary, secondary and" +
                " tertiary DCs in the ring and from the cache client");
        ActiveRingWarpPort ringPort = ring.getPort(config);
        ActiveRingWarpPort tertiaryRingPort = tertiaryRing.getPort(config);

        GatewayEntity primary = conv(ringPort.delete(new ActiveRingHeader(config.getType(), key)));

        // The check uses the value the ring reported as removed, not a caller argument. A null or
        // non-distributed result leaves the tertiary ring untouched.
        if (primary instanceof GatewayEntity.DistributedEntity) {
            tertiaryRingPort.delete(new ActiveRingHeader(config.getType(), key));
        }

        // Cache eviction comes last and runs whatever the ring deletes returned.
        cacheClient.remove(key);

        return primary;
    }

    @Override
    public GatewayEntity delete(String key, GatewayEntity value) {
        // The value argument is ignored, so this behaves exactly like deleting by key.
        return delete(key);
    }

    private GatewayEntity conv(final Object obj) {
        if (obj == null) {
            return null;
        }

        // An object that is already an instance of the configured entity class is returned as is.
        // Anything else, such as a map of fields, is converted by Jackson into that class with a
        // new ObjectMapper on each call.
        if (config.getEntityClass().isAssignableFrom(obj.getClass())) {
            return (GatewayEntity) obj;
        }

        final ObjectMapper objectMapper = new ObjectMapper();
        return objectMapper.convertValue(obj, config.getEntityClass());
    }
}
