/*
 * Bridges one cacheable gateway entity type to the data space. On construction it wraps the
 * supplied cache in a lease-based client and registers itself as a receiver on both the active and
 * the tertiary ring for that type. Every port from getPort shares that one cache client. Ring
 * reads and writes are passed unchanged to whichever warp registerReceiver stored last, so that
 * call must come before any dispatch. Raw incoming values are mapped into the entity class
 * configured for the type, and maskable entities then have their secrets sent to the writer given
 * at construction.
 */
package com.zallador.pg.warps;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.MaskableEntity;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.cache.GatewayCache;
import com.zallador.pg.cache.LeaseBasedCacheClient;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.datawarp.DataWarp;
import com.zallador.pg.datawarp.DataWarpOperations;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.GatewayDataWarpPort;
import com.zallador.pg.ports.GatewayPortConfig;
import com.zallador.pg.ports.ring.ActiveRingHeader;
import com.zallador.pg.warps.ring.ActiveRingDataWarp;
import com.zallador.pg.warps.ring.TertiaryRingDataWarp;

import java.util.function.Function;

public class GatewayDataWarp implements
		DataWarp<GatewayDataWarpPort, String, GatewayEntity, GatewayPortConfig> {
	private static final ILoggingResources LOG_RES = ConfigProvider
			.getInstance().getLoggingProvider()
			.getLoggingResources(GatewayDataWarp.class, ILoggerProvider.LoggingFacility.DATASPACE);
	private static final ILogger LOGGER = LOG_RES.logger();

	private final DataSpace dataspace;
	private final CacheableType cacheableType;
	/**
	 * Set only by registerReceiver; the dispatch methods pass it on as it stands, even while it is
	 * still null.
	 */
	private DataWarp<?, ?, ?, ?> localWarp;
	/**
	 * The single cache client handed to every port from getPort; setLease changes its lease in
	 * place rather than replacing it.
	 */
	LeaseBasedCacheClient<String, GatewayEntity> cacheClient;
	private SecretsStore.Writer writer;

	@SuppressWarnings("unchecked")
	public GatewayDataWarp(
			Function<CacheableType, GatewayCache<String, ?>> cacheSupplier,
			DataSpace space, CacheableType type, long lease,
			SecretsStore.Writer writer) {
		// The supplier is narrowed to GatewayEntity values before the client is built, and that
		// cast is unchecked at this point.
		this.cacheClient = new LeaseBasedCacheClient<>(
				convertCacheSupplier(cacheSupplier), type, lease);
		this.dataspace = space;
		this.cacheableType = type;
		this.writer = writer;

		// Both rings are looked up from the same space and subscribed with a header carrying this
		// type and a null second field, so ring traffic for the type can reach this warp.
		ActiveRingDataWarp ring = space
				.getDataWarp(ActiveRingDataWarp.class);
		TertiaryRingDataWarp tRing = space
				.getDataWarp(TertiaryRingDataWarp.class);
		ring.registerReceiver(new ActiveRingHeader(type, null), this);
		tRing.registerReceiver(new ActiveRingHeader(type, null), this);

		LOGGER.traceString(
				() -> "GatewayDataWarp instantiated for type: " + type
						+ ", this is registered as a receiver with the ActiveRingDataWarp and TertiaryRingDataWarp");
	}

	public void setLease(long lease) {
		this.cacheClient.setLease(lease);
	}

	@Override
	public GatewayDataWarpPort getPort(GatewayPortConfig config) {
		return new GatewayDataWarpPort(dataspace, config, cacheClient);
	}

	@SuppressWarnings("unchecked")
	@Override
	public GatewayEntity dispatchRead(final String key) {
		// The result of the local receiver's read is cast to GatewayEntity, so a receiver
		// returning another type fails here with a ClassCastException.
		return (GatewayEntity) DataWarpOperations.dispatchRead(localWarp, key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public GatewayEntity dispatchWrite(final String key,
			GatewayEntity value, final boolean isDelete) {
		return (GatewayEntity) DataWarpOperations.dispatchWrite(localWarp, key, value, isDelete);
	}

	@Override
	public String convertKey(Object key) {
		if (key == null) {
			return null;
		}
		return key.toString();
	}

	@Override
	public GatewayEntity convertValue(Object value) {
		if (value == null) {
			return null;
		} else {
			// This is an exact class match, not instanceof, so an instance of a subclass of the
			// configured entity class still goes through the mapping below.
			if (value.getClass() == ActiveRingHeader.getLocalPortConfig(cacheableType).getEntityClass()) {
				return (GatewayEntity) value;
			}
			// A store whose reader returns null and whose writer and cleaner do nothing is handed
			// to PassmanSecret while mapping runs, and the setter is closed when the block exits,
			// even if mapping throws.
			try (PassmanSecret.SecretsStoreSetter secretsStoreSetter = 
					new PassmanSecret.SecretsStoreSetter(new TransparentStore())) {
				// A fresh ObjectMapper is built on each call; convertValue throws
				// IllegalArgumentException when the value cannot be mapped onto the entity class.
				ObjectMapper mapper = new ObjectMapper();
				
				GatewayEntity entity = mapper.convertValue(value,
						ActiveRingHeader.getLocalPortConfig(cacheableType).getEntityClass());
				// Only maskable entities have their secrets written, and they go to the
				// constructor's writer rather than the no-op store installed above.
				if(entity instanceof MaskableEntity) {
					LOG_RES.logger().traceString("Writing secrets for " + entity.getEntityId());
					((MaskableEntity) entity).writeSecret(writer);
				}
				return entity;
			}
		}
	}

	@Override
	public void registerReceiver(String config, DataWarp<?, ?, ?, ?> receiver) {
		this.localWarp = receiver;
	}

	@SuppressWarnings("unchecked")
	private Function<CacheableType, GatewayCache<String, GatewayEntity>> convertCacheSupplier(
			Function<CacheableType, GatewayCache<String, ?>> cacheSupplier) {
		return cType -> {
			return (GatewayCache<String, GatewayEntity>) cacheSupplier
					.apply(cType);
		};
	}
	
	/**
	 * Has a reader that always returns null and a writer and cleaner that do nothing; it is used
	 * only while convertValue maps a value.
	 */
	private static class TransparentStore implements SecretsStore {

		@Override
		public Reader getReader() {
			return h -> null;
		}

		@Override
		public Writer getWriter() {
			return (s, h) -> {};
		}

		@Override
		public Cleaner getCleaner() {
			return h -> {};
		}
		
	}
}
