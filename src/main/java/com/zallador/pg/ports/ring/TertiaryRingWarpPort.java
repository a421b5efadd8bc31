package com.zallador.pg.ports.ring;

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

import java.util.Set;
import java.util.function.Function;

/**
 * This warp port implementation executes write operations on all the tertiary nodes of the ring
 * and returns the response from the first tertiary. It does not perform any read operations.
 */
public class TertiaryRingWarpPort extends ActiveRingWarpPort {

    //Logger for this class
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(TertiaryRingWarpPort.class, ILoggerProvider.LoggingFacility.DATASPACE);
    private static final ILogger LOGGER = LOG_RES.logger();


    public TertiaryRingWarpPort(
            DataSpace dataSpace,
            ExternalDataWarp external, ActiveRing<RemotePortConfig> ring, String receiverId) {
        super(dataSpace, external, ring, receiverId);
    }


    /**
     * Read operations are not supported on this warp port.
     * @param key on which the read operation should be performed
     * @return never returns
     * @implNote Read operations are not supported on this warp port.
     */
    @Override
    public Object read(ActiveRingHeader key) {

        // Every read on this port throws. Only writes reach the tertiary nodes.
        throw new UnsupportedOperationException("Read operations are not supported");
    }

    /**
     * Write operation that executes the write operation on all tertiary nodes of the ring
     * @param key on which the write operation should be performed
     * @param value data value to be posted at the key
     * @return result of the write operation
     */
    @Override
    public Object write(ActiveRingHeader key, Object value) {
        // The payload is addressed to the "tertiary-ring" receiver on each remote node.
        return doWriteOperation(key, rp -> rp.write(new GRPCHeader(key, "tertiary-ring"), new GRPCPayload(value)));
    }

    /**
     * Calls the grpc operation on all tertiary nodes of the ring for the specified key.
     * @param key
     * @param grpcOp operation to get GRPCPayload from ExternalDataWarpPort
     * @return The first response from the ring for the operation
     */
    @Override
    protected Object doWriteOperation(ActiveRingHeader key, Function<ExternalDataWarpPort, GRPCPayload> grpcOp) {

        LOGGER.debugString(() -> "TertiaryRingWarpPort doWriteOperation invoked with key: "+key);

        // If the key has no tertiary nodes, nothing is written and null is returned.
        Set<RemotePortConfig> configs = ring.getTertiaryNodes(key.getKey());
        //iterate every configs and doReadWriteOperation, collect only the first value returned if there are more than 1.
        Object firstResponse = null;
        for (RemotePortConfig config : configs) {
            // Every tertiary node is written, even after a response has been kept. Later responses
            // are discarded, and which one is "first" follows the set's iteration order.
            Object response = doReadWriteOperation(config, grpcOp);
            // A null response does not count as first, so the next non-null response is kept
            // instead.
            if (firstResponse == null) {
                firstResponse = response;
                LOGGER.debugString(() -> "Obtained response for doWriteOperation for key: "+key+" as: "+response);
            }
        }

        return firstResponse;
    }

}
