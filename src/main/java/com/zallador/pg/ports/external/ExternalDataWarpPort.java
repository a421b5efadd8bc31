package com.zallador.pg.ports.external;

import com.zallador.pg.datawarp.DataWarpPort;
import com.zallador.pg.ports.grpc.GRPCHeader;
import com.zallador.pg.ports.grpc.GRPCPayload;

/**
 * Interface used for retrieving data from
 * an external dataspace. The key and value are of
 * type GRPCHeader and GRPCPayload respectively.
 */
public interface ExternalDataWarpPort extends DataWarpPort<GRPCHeader, GRPCPayload> {

	
}
