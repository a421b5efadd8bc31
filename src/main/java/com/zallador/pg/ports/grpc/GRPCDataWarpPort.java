/*
 * Connects to a remote data store over gRPC, turning each key and value into JSON bytes for the
 * Read and Write calls of GDataWarpPortGrpc and decoding the JSON reply back into a GRPCPayload.
 * The public constructor or activate opens a ManagedChannel, plain or TLS depending on whether a
 * TLS config is given. A blocking stub is made for every read or write on whatever channel the
 * field holds at that moment. Deletes are sent as writes whose payload carries a delete flag. The
 * nested GRPCLocalLoopPort skips the network and hands reads and writes to a GRPCDataWarp's reader
 * and writer functions.
 */
package com.zallador.pg.ports.grpc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.ports.external.ExternalDataWarpPort;
import com.zallador.pg.ports.grpc.Datawarp.GDataHeader;
import com.zallador.pg.ports.grpc.Datawarp.GDataPayload;
import com.zallador.pg.ports.grpc.Datawarp.WriteMessage;
import com.zallador.pg.warps.grpc.GRPCDataWarp;
import com.zallador.pg.warps.grpc.tls.RemotePortTLSConfig;

import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.NettyChannelBuilder;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

/**
 * Implementation based on GRPC for an external data
 * warp. This is responsible with initializing a GRPC
 * channel, and sending/receiving GRPC messages based
 * on the Datawarp protobuf description. The key and value are given of
 * type GRPCHeader, and GRPCPayload respectively.
 */
public class GRPCDataWarpPort implements ExternalDataWarpPort {

	/**
	 * Resolved once at class load through the ConfigProvider singleton, and shared by the nested
	 * local-loop subclass.
	 */
	final static private ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(GRPCDataWarpPort.class, ILoggerProvider.LoggingFacility.DATASPACE);
	final static private ILogger LOGGER = LOG_RES.logger();
	public static final String EXCEPTION_WHILE_READING = "Exception while reading. ";
	/**
	 * Replaced on each startChannel; deactivate shuts the channel down but keeps the reference.
	 * Null for instances made through the private constructor, in which case log messages show N/A
	 * as the remote.
	 */
	private ManagedChannel channel;

	/**
	 * Reached implicitly by GRPCLocalLoopPort's constructor, so that subclass never opens a
	 * channel.
	 */
	private GRPCDataWarpPort() {
		
	}

	public GRPCDataWarpPort(RemotePortConfig remote, RemotePortTLSConfig tlsConfig) {
		startChannel(remote, tlsConfig);
	}

	/**
	 * A null remote leaves the current channel untouched; otherwise the old channel is shut down
	 * before the field is overwritten, so it is not left open.
	 */
	public void activate(RemotePortConfig remote, RemotePortTLSConfig tlsConfig) throws InterruptedException {
		LOGGER.traceString(() -> "GRPCDataWarpPort activate invoked for remote...");

		if (remote == null) {
			return;
		}
		
		deactivate();

		startChannel(remote, tlsConfig);
		
	}
	
	public void deactivate() throws InterruptedException {
		LOGGER.traceString(() -> "GRPCDataWarpPort deactivate invoked");

		if (channel != null) {
			try {
				// Shutdown lets calls already in progress finish but refuses new ones; the wait
				// for termination is capped at 30 seconds.
				channel.shutdown().awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				LOGGER.debugStackTrace(() -> "GRPC Channel shutdown interrupted", e);
				// Rethrown after logging, so callers of activate see the interrupt and no new
				// channel is started.
				throw e;
			}
		}
		
	}

	/**
	 * remote must be non-null because its host and port are read on both branches; activate checks
	 * this, but the public constructor does not.
	 */
	private void startChannel(RemotePortConfig remote, RemotePortTLSConfig tlsConfig) {
		LOGGER.traceString(()-> "GRPCDataWarpPort startChannel invoked for remote: " + remote);
		if (tlsConfig == null) {
			LOGGER.traceString(()-> "No TLS configuration, so establishing unsecure GRPC channel...");
			channel = ManagedChannelBuilder.forAddress(remote.getHost(),
					remote.getPort()).usePlaintext()
					.build();
		} else {
			LOGGER.traceString(()-> "Establishing a secure GRPC channel using TLS configuration with "+ (tlsConfig.isUseInsecureTrustManager()?"in":"") +"secure trust manager....");
			try {
				// The client presents the certificate and private key from the TLS config; the
				// trust manager decides which server certificates are accepted, either any
				// certificate through InsecureTrustManagerFactory or only those chaining to the
				// configured trust certificates.
				SslContextBuilder builder = GrpcSslContexts.forClient().keyManager(
						tlsConfig.getCertificateStream(),tlsConfig.getPrivateKeyStream());
				if (tlsConfig.isUseInsecureTrustManager() ) {
					builder.trustManager(InsecureTrustManagerFactory.INSTANCE);
				} else {
					builder.trustManager(tlsConfig.getTrustCertificatesStream());
				}
				
				channel = NettyChannelBuilder.forAddress(remote.getHost(),	remote.getPort())
				        .useTransportSecurity()
				        .sslContext(builder.build()).build();
				
			} catch (SSLException | UnsupportedEncodingException e) {
				LOGGER.errorString(()-> "Error while establishing a secure GRPC channel. Error class: " + e.getClass() + ", with error message:"+e.getMessage());
				LOGGER.debugStackTrace(()->"Error while initializing Grpc Secure channel", e);
				// Wrapped as an unchecked exception so the constructor can fail without declaring
				// checked exceptions.
				throw new IllegalStateException("Error while initializing Grpc Secure channel", e);
			}

		}
	}

	private GDataWarpPortGrpc.GDataWarpPortBlockingStub getReadClient() {
		return GDataWarpPortGrpc.newBlockingStub(channel);
	}

	@Override
	public GRPCPayload read(GRPCHeader key) {
		// Optional covers a null channel, so logging a read never throws.
		LOGGER.debugString(()-> "GRPCDataWarpPort read invoked with header: " + key + ", reading from remote: " + Optional.ofNullable(channel).map(Channel::authority).orElse("N/A"));
		try {
		GDataWarpPortGrpc.GDataWarpPortBlockingStub client = getReadClient();
		GRPCPayload answer = null;
		if(client != null) {
			// A new ObjectMapper per call serializes the key to JSON bytes for the header and
			// later parses the reply bytes as a GRPCPayload.
			ObjectMapper mapper = new ObjectMapper();
			GDataPayload response = client
					.read(GDataHeader.newBuilder().setHeader(ByteString.copyFrom(mapper.writeValueAsBytes(key)))
							.build());

			answer = mapper.readValue(response.getPayload().toByteArray(), GRPCPayload.class);
		}
		return answer;
	
		} catch (IOException e) {
			// Jackson serialization and parsing failures are IOExceptions and land here, rethrown
			// unchecked; failures of the gRPC call itself are RuntimeExceptions and go to the next
			// branch.
			LOGGER.errorString(()-> "IOException occurred while reading key " + key + " from remote: " + Optional.ofNullable(channel).map(Channel::authority).orElse("N/A") + ", with error message: " + e.getMessage());
			LOGGER.debugStackTrace(()->EXCEPTION_WHILE_READING,e);
			throw new UncheckedIOException(EXCEPTION_WHILE_READING, e);
		} catch (RuntimeException e) {
			LOGGER.errorString(()-> "RuntimeException occurred while reading key " + key + " from remote: " + Optional.ofNullable(channel).map(Channel::authority).orElse("N/A") + ", with error message: " + e.getMessage());
			LOGGER.debugStackTrace(()->EXCEPTION_WHILE_READING,e);
			throw e;
		}
		
	}

	@Override
	public GRPCPayload write(GRPCHeader key, GRPCPayload value) {
		// Logs "delete" when the value's delete flag is set, so delete calls can be told apart
		// from plain writes.
		LOGGER.debugString(()-> "GRPCDataWarpPort "+ (value!=null && value.isDelete()? "delete":"write") + " invoked with header: " + key + ", writing to remote: " + Optional.ofNullable(channel).map(Channel::authority).orElse("N/A"));
		ObjectMapper mapper = new ObjectMapper();
		try {
			GDataHeader header = GDataHeader.newBuilder().setHeader(ByteString.copyFrom(mapper.writeValueAsBytes(key))).build();
			// A null value is serialized by Jackson as the JSON literal null.
			GDataPayload payload = GDataPayload.newBuilder().setPayload(ByteString.copyFrom(mapper.writeValueAsBytes(value))).build();
			// Decodes the serialized payload with the platform default charset, for tracing only.
			LOGGER.traceString(()-> "GRPCDataWarpPort.write() --> payload : " + new String(payload.getPayload().toByteArray()));
			WriteMessage writeMessage = WriteMessage.newBuilder().setHeader(header).setPayload(payload).build();
			GRPCPayload answer = null;
			GDataWarpPortGrpc.GDataWarpPortBlockingStub client = getReadClient();
			if(client != null) {
				GDataPayload response = client.write(writeMessage);
				answer = mapper.readValue(response.getPayload().toByteArray(), GRPCPayload.class);
			}
			return answer;
			
		} catch (IOException e) {
			LOGGER.errorString(()-> "IOException occurred while writing key " + key + " to remote: " + Optional.ofNullable(channel).map(Channel::authority).orElse("N/A") + ", with error message: " + e.getMessage());
			LOGGER.debugStackTrace(()->"Exception while writing. ",e);
			// Unlike read, a serialization or parsing failure here is logged and reported as a
			// null result instead of being thrown.
			return null;
		} catch (RuntimeException e) {
			LOGGER.errorString(()-> "RuntimeException occurred while writing key " + key + " to remote: " + Optional.ofNullable(channel).map(Channel::authority).orElse("N/A") + ", with error message: " + e.getMessage());
			LOGGER.debugStackTrace(()->"Exception while writing. ",e);
			throw e;
		}
	}
	
	
	@Override
	public GRPCPayload delete(GRPCHeader key) {
		// Sends a new GRPCPayload(null, true); write is dispatched dynamically, so in
		// GRPCLocalLoopPort this goes to the warp's writer instead.
		return write(key, new GRPCPayload(null, true));
	}

	@Override
	public GRPCPayload delete(GRPCHeader key, GRPCPayload value) {
		// Sets the flag on the caller's own value object, so it stays set after the call; a null
		// value is passed on to write unchanged.
		if(value!=null) {
			value.setDelete(true);
		}
		return write(key, value);
	}

	/**
	 * Serves the same interface in process: reads and writes go straight to the warp's functions
	 * with no JSON step, and both inherited delete methods reach the overridden write as well.
	 */
	public static class GRPCLocalLoopPort extends GRPCDataWarpPort {

		private GRPCDataWarp warp;

		public GRPCLocalLoopPort(GRPCDataWarp warp) {
			this.warp = warp;
		}

		@Override
		public GRPCPayload read(GRPCHeader key) {
			LOGGER.traceString(()-> "GRPCLocalLoopPort read invoked with header: " + key);
			return warp.getReader().apply(key);
		}

		@Override
		public GRPCPayload write(GRPCHeader key, GRPCPayload value) {
			LOGGER.traceString(()-> "GRPCLocalLoopPort write invoked with key: " + key);
			return warp.getWriter().apply(key, value);
		}

	}


}
