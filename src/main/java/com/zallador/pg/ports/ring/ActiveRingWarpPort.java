/*
 * Replicates writes for a key to each node the ring lists as primary or secondary, while reads and
 * deletes come from BaseRingPort. write looks up the node list, records its first entry as primary
 * on a GatewayEntity.DistributedValue, then passes a gRPC write closure to doWriteOperation, which
 * applies it to each node through doReadWriteOperation.
 */
package com.zallador.pg.ports.ring;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.ports.external.ExternalDataWarpPort;
import com.zallador.pg.ports.grpc.GRPCHeader;
import com.zallador.pg.ports.grpc.GRPCPayload;
import com.zallador.pg.warps.grpc.ExternalDataWarp;

import java.util.List;
import java.util.function.Function;

/**
 * The ActiveRingWarpPort class serves as a basic warp port in an Active Ring architecture. It provides methods for
 * reading from the primary node and writing to both the primary and secondary nodes to ensure data locality and
 * redundancy.
 */
public class ActiveRingWarpPort extends BaseRingPort {

    private final static ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
                    ActiveRingWarpPort.class, ILoggerProvider.LoggingFacility.DATASPACE);
    private final static ILogger LOGGER = LOG_RES.logger();

    /**
     * Constructs a new ActiveRingWarpPort instance with the specified parameters.
     *
     * @param dataSpace The data space.
     * @param external  The external data warp.
     * @param ring      The active ring.
     */
    public ActiveRingWarpPort(DataSpace dataSpace, ExternalDataWarp external, ActiveRing<RemotePortConfig> ring) {
        super(dataSpace, external, ring, "ring");
    }

    /**
     * Lets subclasses set the receiver id placed in every GRPCHeader; the public constructor uses
     * "ring".
     */
    protected ActiveRingWarpPort(DataSpace dataSpace, ExternalDataWarp external, ActiveRing<RemotePortConfig> ring,
                                 String receiver) {
        super(dataSpace, external, ring, receiver);
    }

    @Override
    public Object write(ActiveRingHeader key, Object value) {
        LOGGER.debugString(() -> "ActiveRingWarpPort write invoked for key " + key);
        List<RemotePortConfig> configs = ring.getPrimaryAndSecondaryNodes(key.getKey());
        if (!configs.isEmpty()) {
            // The primary's host id and replica are set on the value before sending, so every node
            // receives the same primary. Other value types, or an empty node list, leave the value
            // unchanged.
            if (value instanceof GatewayEntity.DistributedValue) {
                GatewayEntity.DistributedValue distributedValue = (GatewayEntity.DistributedValue) value;
                distributedValue.setPrimaryNode(new GatewayEntity.DistributedValue.Node(
                        RemotePortConfig.getHostId(configs.get(0)), configs.get(0).getReplica()));
                LOGGER.debugString(() -> "The primary node for the key: " + key + " is " + configs.get(0));
            }
        }
        // doWriteOperation queries the ring again with the same key, so the node recorded as
        // primary above is also the first node written to, as long as the ring is not changed
        // between the two lookups.
        return doWriteOperation(key, rp -> rp.write(new GRPCHeader(key, receiverId),
                new GRPCPayload(value)));
    }

    @Override
    protected Object doWriteOperation(ActiveRingHeader key, Function<ExternalDataWarpPort, GRPCPayload> grpcOp) {
        LOGGER.debugString(() -> "ActiveRingWarpPort doWriteOperation invoked with key " + key);
        List<RemotePortConfig> configs = ring.getPrimaryAndSecondaryNodes(key.getKey());
        // Returns the first non-null payload in node order. For example, if the primary has no
        // port and the secondary answers, the secondary's payload is returned. Every node is still
        // called after a response is found, and an empty node list yields null.
        Object firstResponse = null;
        for (RemotePortConfig config : configs) {
            Object response = doReadWriteOperation(config, grpcOp);
            if (firstResponse == null) {
                firstResponse = response;
                LOGGER.debugString(() -> "Obtained response for doWriteOperation for key: " + key + " as: " + response);
            }
        }
        return firstResponse;
    }

}
