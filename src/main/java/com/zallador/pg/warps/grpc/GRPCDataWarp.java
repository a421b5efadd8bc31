/*
 * Links data spaces on different nodes over gRPC. It runs one listener server for this node, plain
 * or TLS, whose service answers remote reads and writes by finding a receiver warp by name and
 * dispatching to it. It also hands out one port per remote node name, kept in ports, with each
 * node's config kept alongside in configs; a config naming this node gets a loop-back port. The
 * constructor starts listening at once, activate restarts the listener and reactivates every known
 * port, and the deactivate methods stop the server or drop one port. The generic dispatch and
 * convert methods throw UnsupportedOperationException.
 */
package com.zallador.pg.warps.grpc;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataWarp;
import com.zallador.pg.datawarp.DataWarpOperations;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.ports.grpc.GRPCDataWarpPort;
import com.zallador.pg.ports.grpc.GRPCDataWarpPortService;
import com.zallador.pg.ports.grpc.GRPCHeader;
import com.zallador.pg.ports.grpc.GRPCPayload;
import com.zallador.pg.warps.grpc.tls.RemotePortTLSConfig;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyServerBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.net.ssl.SSLException;

import org.apache.commons.lang.StringUtils;

public class GRPCDataWarp implements ExternalDataWarp {

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(GRPCDataWarp.class, ILoggerProvider.LoggingFacility.DATASPACE);

	private static final ILogger LOGGER = LOG_RES.logger();

	/**
	 * Keyed by node name; getPort creates entries and deactivate(RemotePortConfig) removes them.
	 */
	private final Map<String, GRPCDataWarpPort> ports = new ConcurrentHashMap<>();

	private RemotePortConfig thisNode;

	private Server server;

	/**
	 * Keyed by the header's receiver name, so a second registration under the same name replaces
	 * the first.
	 */
	private Map<String, DataWarp<?, ?, ?, ?>> receivers = new ConcurrentHashMap<>();

	/**
	 * Config per node name, used when activate reactivates every port and updated by the
	 * single-node activate.
	 */
	private Map<String, RemotePortConfig> configs = new ConcurrentHashMap<>();

	private RemotePortTLSConfig tlsConfig;

	public GRPCDataWarp(RemotePortConfig thisNode, RemotePortTLSConfig tlsConfig) {
		startListening(thisNode, tlsConfig);
	}

	@Override
	public void activate(RemotePortConfig thisNode, RemotePortTLSConfig tlsConfig) throws InterruptedException {
		LOGGER.traceString(() -> "GRPCDataWarp activate invoked");
		// The old server must be shut down first, because startListening overwrites the server
		// field and the previous server would otherwise keep running with no reference left to it.
		deactivate();
		startListening(thisNode, tlsConfig);
		for (Map.Entry<String, GRPCDataWarpPort> kv : ports.entrySet()) {
			kv.getValue().activate(configs.get(kv.getKey()), tlsConfig);
		}
	}

	@Override
	public void activate(RemotePortConfig remoteNode) throws InterruptedException {
		// Nodes with no existing port are ignored, and for a known node the stored config is
		// updated before the port is reactivated with the current TLS settings.
		GRPCDataWarpPort port = ports.get(remoteNode.getNodeName());
		if (port != null) {
			configs.put(remoteNode.getNodeName(), remoteNode);
			port.activate(remoteNode, tlsConfig);
		}
	}

	@Override
	public void deactivate(RemotePortConfig remoteNode) throws InterruptedException {
		LOGGER.traceString(() -> "GRPCDataWarp deactivate invoked for remote: " + remoteNode);
		GRPCDataWarpPort port = ports.get(remoteNode.getNodeName());
		// The port is removed from ports, but its entry in configs is kept.
		if (port != null) {
			port.deactivate();
		}
		ports.remove(remoteNode.getNodeName());
	}

	@Override
	public void deactivate() throws InterruptedException {
		LOGGER.traceString(() -> "GRPCDataWarp deactivate invoked");
		if (server != null) {
			try {
				// Waits up to 30 seconds; the result of awaitTermination is ignored, so a shutdown
				// that runs past the limit still returns normally. An interrupt is logged and
				// rethrown.
				server.shutdown().awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				LOGGER.debugString(() -> "GRPC Shutdown interrupted");
				throw e;
			}
		}
	}

	private void startListening(RemotePortConfig thisNode, RemotePortTLSConfig tlsConfig) {
		LOGGER.traceString(() -> "GRPCDataWarp startListening invoked. Listener port will be enabled on this DC...");
		this.thisNode = thisNode;
		this.tlsConfig = tlsConfig;

		// A null config or a port of zero or below starts nothing and leaves server null; for
		// example, port 0 disables the listener.
		if (this.thisNode != null && this.thisNode.getPort() > 0) {
			/* Start a GRpc listener on the configured port */
			if (tlsConfig == null) {
				LOGGER.traceString(() -> "No TLS configuration, so establishing unsecure GRPC channel...");
				// Both branches register the same service, built from getReader and getWriter, so
				// remote calls reach the warps in receivers.
				server = ServerBuilder.forPort(this.thisNode.getPort())
						.addService(new GRPCDataWarpPortService(getReader(), getWriter())).build();
			} else {

				LOGGER.traceString(() -> "Establishing a secure GRPC channel using TLS configuration with "
						+ (tlsConfig.isUseInsecureTrustManager() ? "in" : "") + "secure trust manager....");
				try {
					// The server certificate, private key and trusted certificates all come from
					// the TLS config. An SSL or encoding failure is logged and leaves server null,
					// so construction still completes but no listener runs.
					server = NettyServerBuilder.forPort(this.thisNode.getPort())
							.sslContext(GrpcSslContexts.forServer(tlsConfig.getCertificateStream(),
									tlsConfig.getPrivateKeyStream()).trustManager(tlsConfig.getTrustCertificatesStream()).build())
							.addService(new GRPCDataWarpPortService(getReader(), getWriter())).build();
				} catch (SSLException | UnsupportedEncodingException e) {
					LOGGER.errorString(() -> "Error while establishing a secure GRPC channel. Error class: "
							+ e.getClass() + ", with error message:" + e.getMessage());
					LOGGER.debugStackTrace(() -> "Exception while creating secure Grpc Channel. ", e);
					server = null;
				}
			}
			if (server != null) {
				try {
					// A failure to start is logged rather than thrown, and the built but unstarted
					// server stays in the field.
					start();
				} catch (IOException e) {
					LOGGER.errorString(() -> "Error occurred while starting GRPC port " + thisNode.getPort()
							+ " on this node, error message: " + e.getMessage());
					LOGGER.debugStackTrace(
							() -> "Exception while initializing GRPC channel on port: " + this.thisNode.getPort(), e);
				}
			}
		} else {
			LOGGER.traceString(() -> "The local listener configuration is either null or not initialized. Hence, listener port is not enabled.");
			this.server = null;
		}
	}

	/**
	 * Needs a non-null server; startListening calls it only after checking that.
	 */
	public void start() throws IOException {
		this.server.start();
		LOGGER.infoString(() -> "GRPC Channel started on port: " + this.thisNode.getPort());
	}

	@Override
	public GRPCDataWarpPort getPort(RemotePortConfig config) {
		// A null config or a blank node name gives null rather than a port.
		if (config == null || StringUtils.isBlank(config.getNodeName())) {
			return null;
		}
		// computeIfAbsent creates each node's port once, and the config is stored only at that
		// time, so a later call with another config under the same name returns the existing port
		// and leaves configs unchanged.
		return ports.computeIfAbsent(config.getNodeName(), (n) -> {
			configs.put(n, config);
			return getNewPort(config);
		});
	}

	@Override
	public GRPCPayload dispatchRead(GRPCHeader key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public GRPCPayload dispatchWrite(GRPCHeader key, GRPCPayload value, boolean isDelete) {
		throw new UnsupportedOperationException();
	}

	@Override
	public GRPCHeader convertKey(Object key) {
		throw new UnsupportedOperationException();
	}

	@Override
	public GRPCPayload convertValue(Object value) {
		throw new UnsupportedOperationException();
	}

	private GRPCDataWarpPort getNewPort(RemotePortConfig config) {
		// A config naming this node gets a loop-back port instead of a network one. Without a
		// local node config every port is a network one.
		if (thisNode != null && config.getNodeName().equals(thisNode.getNodeName())) {
			return new GRPCDataWarpPort.GRPCLocalLoopPort(this);
		}
		return new GRPCDataWarpPort(config, tlsConfig);
	}

	public Function<GRPCHeader, GRPCPayload> getReader() {
		return (header) -> {
			// An unknown receiver name returns null rather than an error; otherwise the inner
			// header is read from that warp and the result is wrapped in a new payload.
			DataWarp<?, ?, ?, ?> w = receivers.get(header.getReceiver());
			if (w != null) {
				return new GRPCPayload(DataWarpOperations.dispatchRead(w, header.getHeader()));
			}
			return null;
		};
	}

	public BiFunction<GRPCHeader, GRPCPayload, GRPCPayload> getWriter() {
		return (key, value) -> {
			DataWarp<?, ?, ?, ?> w = receivers.get(key.getReceiver());
			if (w != null) {
				// A null payload is treated as a delete with a null value; otherwise the payload's
				// own value and delete flag are passed on.
				return new GRPCPayload(DataWarpOperations.dispatchWrite(w, key.getHeader(),
						value == null ? null : value.getPayload(), value == null ? true : value.isDelete()));
			}
			return null;
		};
	}

	@Override
	public void registerReceiver(GRPCHeader header, DataWarp<?, ?, ?, ?> warp) {
		// A null header or warp is ignored without any error.
		if (header == null || warp == null) {
			return;
		}
		receivers.put(header.getReceiver(), warp);
	}
}
