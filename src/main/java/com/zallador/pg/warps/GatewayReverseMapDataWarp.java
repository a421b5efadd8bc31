/*
 * Connects a reverse-map data type to the data space. Its cache sits behind a lease-based client
 * whose values are concurrent sets of strings, and it registers itself on both the active and the
 * tertiary ring for its type. Every port from getPort shares that client and the space. Ring reads
 * and writes go to the warp stored by registerReceiver. Values that are not already payloads are
 * mapped into GatewayReverseMapPayload with Jackson. The first lease comes from the space
 * configuration and can be changed later through setLease.
 */
package com.zallador.pg.warps;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.apigateway.ds.ConcurrentHashSet;
import com.zallador.pg.cache.LeaseBasedCacheClient;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.datawarp.DataWarp;
import com.zallador.pg.datawarp.DataWarpOperations;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.GatewayPortConfig;
import com.zallador.pg.ports.GatewayReverseMapDWPort;
import com.zallador.pg.ports.GatewayReverseMapPayload;
import com.zallador.pg.ports.ring.ActiveRingHeader;
import com.zallador.pg.warps.ring.ActiveRingDataWarp;
import com.zallador.pg.warps.ring.TertiaryRingDataWarp;

import java.util.function.Function;

public class GatewayReverseMapDataWarp implements
		DataWarp<GatewayReverseMapDWPort, String, GatewayReverseMapPayload, GatewayPortConfig> {
	private static final ILoggingResources LOG_RES = ConfigProvider
			.getInstance().getLoggingProvider()
			.getLoggingResources(GatewayReverseMapDataWarp.class, ILoggerProvider.LoggingFacility.DATASPACE);
	private static final ILogger LOGGER = LOG_RES.logger();

	Function<CacheableType, GatewayCache<String, ?>> cacheSupplier;
	private final DataSpace dataspace;
	private DataWarp<?, ?, ?, ?> localWarp;
	/**
	 * The cache values are sets of strings, unlike the GatewayReverseMapPayload type that this
	 * warp dispatches and converts.
	 */
	LeaseBasedCacheClient<String, ConcurrentHashSet<String>> cacheClient;

	public GatewayReverseMapDataWarp(
			Function<CacheableType, GatewayCache<String, ?>> cacheSupplier,
			DataSpace space, CacheableType type) {
		this.cacheSupplier = cacheSupplier;
		this.dataspace = space;

		// Both rings are subscribed with a header carrying this type and a null second field.
		ActiveRingDataWarp ring = space
				.getDataWarp(ActiveRingDataWarp.class);
		TertiaryRingDataWarp tRing = space
				.getDataWarp(TertiaryRingDataWarp.class);
		ring.registerReceiver(new ActiveRingHeader(type, null), this);
		tRing.registerReceiver(new ActiveRingHeader(type, null), this);
		
		// The initial lease is the lease term from the data space configuration, not a constructor
		// argument.
		cacheClient = new LeaseBasedCacheClient<>(
				convertCacheSupplier(cacheSupplier), type, dataspace.getConfig().getLeaseTerm());
		
		LOGGER.traceString(
				() -> "GatewayReverseMapDataWarp instantiated for type: " + type
						+ ", this is registered as a receiver with the ActiveRingDataWarp and TertiaryRingDataWarp");
	}

	/**
	 * Changes the lease on the client that every port shares, without replacing that client.
	 */
	public void setLease(long lease) {
		this.cacheClient.setLease(lease);
	}
	
	@Override
	public GatewayReverseMapDWPort getPort(GatewayPortConfig config) {
		return new GatewayReverseMapDWPort(dataspace, config, cacheClient);
	}

	@SuppressWarnings("unchecked")
	@Override
	public GatewayReverseMapPayload dispatchRead(final String key) {
		// The local receiver's result is cast to the payload type, so any other type fails here
		// with a ClassCastException.
		return (GatewayReverseMapPayload) DataWarpOperations.dispatchRead(localWarp, key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public GatewayReverseMapPayload dispatchWrite(final String key,
			GatewayReverseMapPayload value, final boolean isDelete) {
		return (GatewayReverseMapPayload) DataWarpOperations.dispatchWrite(localWarp, key, value, isDelete);
	}

	@Override
	public String convertKey(Object key) {
		// A null key stays null; any other key becomes its toString, so an Integer 7 becomes "7".
		if (key == null) {
			return null;
		}
		return key.toString();
	}

	@Override
	public GatewayReverseMapPayload convertValue(Object value) {
		if (value == null) {
			return null;
		} else {
			// Unlike an exact class check, instanceof lets payload subclasses pass through
			// unchanged.
			if (value instanceof GatewayReverseMapPayload) {
				return (GatewayReverseMapPayload) value;
			}
			// A new mapper is built on each call; a value whose fields do not fit the payload
			// makes convertValue throw IllegalArgumentException.
			ObjectMapper mapper = new ObjectMapper();
			return mapper.convertValue(value,
					GatewayReverseMapPayload.class);
		}
	}

	@Override
	public void registerReceiver(String config, DataWarp<?, ?, ?, ?> receiver) {
		this.localWarp = receiver;
	}

	@SuppressWarnings("unchecked")
	private Function<CacheableType, GatewayCache<String, ConcurrentHashSet<String>>> convertCacheSupplier(
			Function<CacheableType, GatewayCache<String, ?>> cacheSupplier) {
		return cType -> {
			return (GatewayCache<String, ConcurrentHashSet<String>>) cacheSupplier
					.apply(cType);
		};
	}
}
