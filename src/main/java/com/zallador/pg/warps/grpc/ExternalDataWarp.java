/*
 * Declares a data warp over gRPC headers and payloads whose local listener and per-node remote
 * ports can be started and stopped while running.
 */
package com.zallador.pg.warps.grpc;

import com.zallador.pg.datawarp.DataWarp;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.ports.external.ExternalDataWarpPort;
import com.zallador.pg.ports.grpc.GRPCHeader;
import com.zallador.pg.ports.grpc.GRPCPayload;
import com.zallador.pg.warps.grpc.tls.RemotePortTLSConfig;

/**
 * A {@link DataWarp} that is restricted to external data access.
 */
public interface ExternalDataWarp extends
		DataWarp<ExternalDataWarpPort, GRPCHeader, GRPCPayload, RemotePortConfig> {
	public void activate(RemotePortConfig external, RemotePortTLSConfig tlsConfig) throws InterruptedException;
	
	/**
	 * The single-argument forms act on one remote node's port, while the no-argument deactivate
	 * acts on the local listener.
	 */
	public void activate(RemotePortConfig external) throws InterruptedException;
	
	public void deactivate(RemotePortConfig external) throws InterruptedException;
	
	public void deactivate() throws InterruptedException;
}
