/*
 * Keeps a reverse map from a string key to a set of ids, caching only the id set in a lease-based
 * cache while the active ring stores the full payload. A read checks the cache and, on a miss,
 * loads the payload from the ring and caches just its ids. A write sends the payload to the ring
 * and caches the ids of whatever the ring returned. Deleting by key removes the entry from the
 * ring and evicts the cache entry. Deleting with a value removes that value from the ring and
 * subtracts its ids from the cached set. Unlike the entity port, it uses only the active ring and
 * never the tertiary one.
 */
package com.zallador.pg.ports;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.ds.ConcurrentHashSet;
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

import java.util.Collection;
import java.util.Optional;

public class GatewayReverseMapDWPort implements DataWarpPort<String, GatewayReverseMapPayload> {
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
            GatewayReverseMapDWPort.class, ILoggerProvider.LoggingFacility.DATASPACE);
    private static final ILogger LOGGER = LOG_RES.logger();

    private final DataSpace dataSpace;
    private final ActiveRingDataWarp warp;
    private final GatewayPortConfig config;
    private final LeaseBasedCacheClient<String, ConcurrentHashSet<String>> cacheClient;

    public GatewayReverseMapDWPort(final DataSpace dataSpace, final GatewayPortConfig config,
                                   final LeaseBasedCacheClient<String, ConcurrentHashSet<String>> cacheClient) {
        this.dataSpace = dataSpace;
        this.config = config;
        this.warp = this.dataSpace.getDataWarp(ActiveRingDataWarp.class);
        this.cacheClient = cacheClient;
        LOGGER.traceString(() -> "GatewayReverseMapDWPort instantiated with config: " + Optional.ofNullable(config).map(LocalPortConfig::toString).orElse("N/A"));
    }

    @Override
    public GatewayReverseMapPayload read(final String key) {
        LOGGER.debugString(() -> "GatewayReverseMapDWPort read invoked with key: " + key +
                ", reading from cache client/from other DCs in the ring in case of a cache miss");
        ActiveRingWarpPort ringPort = warp.getPort(config);

        // The result is always a new payload, even when the cache yields null. Callers therefore
        // never get null but may get null ids, and no primary node is carried over.
        return new GatewayReverseMapPayload( cacheClient.read(key, (k) -> {
            GatewayReverseMapPayload p = conv(ringPort.read(new ActiveRingHeader(config.getType(), k)));
            LOGGER.debugString(() -> "Read the reverse map from other DCs in the ring: "  +
                    Optional.ofNullable(p).map(GatewayReverseMapPayload::toString).orElse("N/A"));
            // Only the id set is handed to the cache; a missing ring payload yields null.
            return p == null ? null : p.getIds();
        }));
    }

    @Override
    public GatewayReverseMapPayload write(final String key, final GatewayReverseMapPayload value) {
        LOGGER.debugString(() -> "GatewayReverseMapDWPort write invoked with key: " + key + ", value: " +
                Optional.ofNullable(value).map(GatewayReverseMapPayload::toString).orElse("N/A"));

        ActiveRingWarpPort ringPort = warp.getPort(config);

        LOGGER.debugString(() -> "Writing the reverse map to the other DCs in the ring and to the cache client");
        GatewayReverseMapPayload p = conv(ringPort.write(new ActiveRingHeader(config.getType(), key), value));
        // When the ring returns null, the cache write is skipped and any set already cached for
        // the key stays in place.
        if (p != null) {
            cacheClient.write(key, p.getIds());
        }

        return p;
    }

    @Override
    public GatewayReverseMapPayload delete(final String key) {
        LOGGER.debugString(() -> "GatewayReverseMapDWPort delete invoked with key: " + key + ", deleting from other DCs in the " +
                "ring and from the cache client");
        ActiveRingWarpPort ringPort = warp.getPort(config);

        GatewayReverseMapPayload p = conv(ringPort.delete(new ActiveRingHeader(config.getType(), key)));

        // Eviction runs after the ring delete, whatever that delete returned.
        cacheClient.remove(key);
        return p;
    }

    @Override
    public GatewayReverseMapPayload delete(final String key, final GatewayReverseMapPayload value) {
        LOGGER.debugString(() -> "GatewayReverseMapDWPort delete invoked with key: " + key + " and value: " +
                Optional.ofNullable(value).map(GatewayReverseMapPayload::toString).orElse("N/A"));

        ActiveRingWarpPort ringPort = warp.getPort(config);

        GatewayReverseMapPayload p = conv(ringPort.delete(new ActiveRingHeader(config.getType(), key), value));

        // The ids of value are removed from the set that peek returns; if peek returns null,
        // nothing changes. For example, a cached set {a, b, c} minus value ids {b} leaves {a, c}.
        // The value must be non-null, because getIds is called on it.
        Collection<String> ids = cacheClient.peek(key);
        if (ids != null) {
            // Remove the deleted ids from the cached set
            ids.removeAll(value.getIds());
        }

        return p;
    }

    private GatewayReverseMapPayload conv(final Object value) {
        if (value == null) {
            return null;
        }
        // A payload passes through unchanged. Other objects, such as a map of fields, are
        // converted by Jackson with a new mapper on each call.
        if (value instanceof GatewayReverseMapPayload) {
            return (GatewayReverseMapPayload) value;
        }

        final ObjectMapper mapper = new ObjectMapper();
        return mapper.convertValue(value, GatewayReverseMapPayload.class);
    }


}
