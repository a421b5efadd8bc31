package com.zallador.pg.ports.ring;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.datawarp.DataWarpPort;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.ports.external.ExternalDataWarpPort;
import com.zallador.pg.ports.grpc.GRPCHeader;
import com.zallador.pg.ports.grpc.GRPCPayload;
import com.zallador.pg.warps.grpc.ExternalDataWarp;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The BaseRingPort class serves as a base implementation for various data warp ports in a data space. These ports are
 * responsible for read, write, and delete operations in a specific architecture.
 */
public abstract class BaseRingPort implements DataWarpPort<ActiveRingHeader, Object> {

    private final static ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
                    BaseRingPort.class, ILoggerProvider.LoggingFacility.DATASPACE);
    private final static ILogger LOGGER = LOG_RES.logger();
    protected final ExternalDataWarp external;
    protected final ActiveRing<RemotePortConfig> ring;
    protected final Map<RemotePortConfig, ExternalDataWarpPort> ports = new ConcurrentHashMap<>();
    protected final DataSpace dataSpace;
    protected String receiverId;


    /**
     * Constructs a new BaseRingPort instance with the specified parameters.
     *
     * @param dataSpace  The data space.
     * @param external   The external data warp.
     * @param ring       The active ring.
     * @param receiverId The receiver id used in the gRPC headers.
     */
    public BaseRingPort(DataSpace dataSpace, ExternalDataWarp external, ActiveRing<RemotePortConfig> ring,
                        String receiverId) {
        // Keeps the ring itself, not a copy, so membership changes made on it are seen by every
        // later operation.
        this.ring = ring;
        this.external = external;
        this.receiverId = receiverId;
        this.dataSpace = dataSpace;
    }

    /**
     * Returns a data value for the given key from remote nodes through an external data warp port.
     *
     * @param key The key to read the value for.
     * @return The data value associated with the key.
     */
    @Override
    public Object read(ActiveRingHeader key) {
        // Reads only from the primary; secondaries are not tried when it has no port or returns
        // nothing. The cast throws ClassCastException if the port returns anything other than a
        // GRPCPayload.
        return doReadOperation(key, rp -> rp.read(new GRPCHeader(key, receiverId)));
    }

    /**
     * Removes a data value by its key.
     *
     * @param key The key of the data value to be removed.
     * @return The result of the delete operation.
     */
    @Override
    public Object delete(ActiveRingHeader key) {
        // Deletes take the write path so they reach the same primary and secondary nodes that
        // writes do.
        return doWriteOperation(key, rp -> rp.delete(new GRPCHeader(key, receiverId)));
    }

    /**
     * Removes a data value by its key and value.
     *
     * @param key The key of the data value to be removed.
     * @param value The value associated with the key to be removed.
     * @return The result of the delete operation.
     */
    @Override
    public Object delete(ActiveRingHeader key, Object value) {
        // The value is sent in a payload built with the true flag, unlike writes.
        return doWriteOperation(key, rp -> rp.delete(new GRPCHeader(key, receiverId),
                new GRPCPayload(value, true)));
    }

    /**
     * Performs a write operation using a provided {@link ExternalDataWarpPort} to a remote node.
     *
     * @param key         The key on which the operation is performed.
     * @param grpcOp      The function defining the gRPC operation.
     * @return The result payload after the write operation.
     */
    protected abstract Object doWriteOperation(ActiveRingHeader key,
                                               Function<ExternalDataWarpPort, GRPCPayload> grpcOp);

    /**
     * Performs a read operation on the active ring associated with the specified key.
     *
     * @param key The key for which the read operation is performed.
     * @param grpcOp A function that defines the gRPC operation to be performed using an external data warp port.
     * @return The result of the read operation, or null if no primary node exists for the key.
     */
    protected Object doReadOperation(ActiveRingHeader key, Function<ExternalDataWarpPort, GRPCPayload> grpcOp) {
        // Returns null when the ring gives no nodes for the key, which on a BroadcastRing is every
        // key.
        LOGGER.traceString(() -> "BaseRingPort doReadOperation invoked for key: " + key);
        List<RemotePortConfig> configs = ring.getPrimaryAndSecondaryNodes(key.getKey());
        RemotePortConfig config = configs.isEmpty() ? null : configs.get(0);
        LOGGER.traceString(() -> "Obtaining the primary node to read from: " + Optional.ofNullable(config).
                map(RemotePortConfig::toString).orElse("N/A"));
        if (config != null) {
            return doReadWriteOperation(config, grpcOp);
        }
        return null;
    }

    /**
     * Performs a read or write operation on the remote node described by the given configuration.
     *
     * @param config  The configuration of the remote port for the read or write operation.
     * @param grpcOp  A function that defines the gRPC operation to be performed using an external data warp port.
     * @return The result of the read or write operation, or null if no port or payload is available.
     */
    protected Object doReadWriteOperation(RemotePortConfig config,
                                          Function<ExternalDataWarpPort, GRPCPayload> grpcOp) {
        LOGGER.traceString(() -> "BaseRingPort doReadWriteOperation invoked");
        // A node with no port is skipped without running the operation. Null therefore means no
        // port, no payload, or a payload whose content is null, and callers cannot tell these
        // apart.
        ExternalDataWarpPort port = external.getPort(config);
        GRPCPayload payload = (port != null ? grpcOp.apply(port) : null);
        LOGGER.debugString(() -> "Performed the read/write operation and obtained the payload: " + Optional.ofNullable(payload)
                .map(GRPCPayload::toString).orElse("N/A"));
        return payload == null ? null : payload.getPayload();
    }
}
