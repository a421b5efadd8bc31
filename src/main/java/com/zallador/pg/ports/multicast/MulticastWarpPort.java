package com.zallador.pg.ports.multicast;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.ports.external.ExternalDataWarpPort;
import com.zallador.pg.ports.grpc.GRPCHeader;
import com.zallador.pg.ports.grpc.GRPCPayload;
import com.zallador.pg.ports.ring.ActiveRing;
import com.zallador.pg.ports.ring.ActiveRingHeader;
import com.zallador.pg.ports.ring.ActiveRingWarpPort;
import com.zallador.pg.ports.ring.BroadcastRing;
import com.zallador.pg.warps.grpc.ExternalDataWarp;

/**
 * The MulticastWarpPort class is responsible for managing data dissemination to all remote nodes of an active ring.
 * It implements write and delete operations to replicate data across the remote nodes; reads are not supported.
 */
public class MulticastWarpPort extends ActiveRingWarpPort {

    private final static ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
                    MulticastWarpPort.class, ILoggerProvider.LoggingFacility.DATASPACE);
    private final static ILogger LOGGER = LOG_RES.logger();

    /**
     * Constructs a new MulticastWarpPort instance with the specified parameters.
     *
     * @param dataspace The data space.
     * @param external  The external data warp.
     * @param ring      The active ring.
     */
    public MulticastWarpPort(DataSpace dataspace, ExternalDataWarp external, ActiveRing<RemotePortConfig> ring) {
        // Every operation in this class is overridden and builds its headers with the literal
        // "multicast", so this receiver id and those literals must stay equal.
        super(dataspace, external, ring, "multicast");
    }

    @Override
    public Object read(ActiveRingHeader key) {
        // Multicast cluster-wide reads are not supported.
        throw new UnsupportedOperationException();
    }

    /**
     * Sends to every remote from getRemotes instead of the primary and secondary nodes the parent
     * uses. On a BroadcastRing those are always empty, so the inherited write would reach no node.
     * Remotes without a port are skipped, and null is always returned, so callers get no remote
     * response.
     */
    @Override
    public Object write(ActiveRingHeader key, Object value) {
        LOGGER.traceString(() -> "MulticastWarpPort write invoked with key: " + key +
                ", writing Multicast data to all remote nodes....");
        for (RemotePortConfig node : ring.getRemotes()) {
            ExternalDataWarpPort port = external.getPort(node);
            if (port != null) {
                port.write(new GRPCHeader(key, "multicast"), new GRPCPayload(value));
            }
        }
        return null;
    }

    /**
     * Same fan-out as write: each remote that has a port gets the delete, and no result is
     * collected.
     */
    @Override
    public Object delete(ActiveRingHeader key) {
        LOGGER.traceString(() -> "MulticastWarpPort delete invoked with key: " + key +
                ", deleting Multicast data from all remote nodes....");
        for (RemotePortConfig node : ring.getRemotes()) {
            ExternalDataWarpPort port = external.getPort(node);
            if (port != null) {
                port.delete(new GRPCHeader(key, "multicast"));
            }
        }
        return null;
    }

    /**
     * Value-matched delete sent to every remote, with the payload built using the same true flag
     * as the base class delete.
     */
    @Override
    public Object delete(ActiveRingHeader key, Object value) {
        LOGGER.traceString(() -> "MulticastWarpPort delete invoked with key: " + key + " and value: " + value +
                ", deleting Multicast data from all remote nodes....");
        for (RemotePortConfig node : ring.getRemotes()) {
            ExternalDataWarpPort port = external.getPort(node);
            if (port != null) {
                port.delete(new GRPCHeader(key, "multicast"),
                        new GRPCPayload(value, true));
            }
        }
        return null;
    }

    /**
     * Implementation of BroadcastWarpPort which extends {@link MulticastWarpPort} that uses {@link BroadcastRing} as
     * it's implementation.
     */
    public static class BroadcastWarpPort extends MulticastWarpPort {

        /**
         * Constructs a new BroadcastWarpPort instance with the specified data space and external data warp.
         *
         * @param dataspace The data space.
         * @param external  The external data warp.
         */
        public BroadcastWarpPort(DataSpace dataspace, ExternalDataWarp external) {
            // The ring copies the configured remotes once, so membership is fixed for this port's
            // lifetime and later add or remove calls on the ring change nothing.
            super(dataspace, external, new BroadcastRing<>(dataspace.getConfig().getRemotes()));
            LOGGER.traceString(() -> "BroadcastWarpPort constructor invoked");
        }
    }
}
