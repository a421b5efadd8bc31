package com.zallador.apigateway.api;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.persistence.IPersistenceHandlerFactory;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.config.ConfigProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * The gateway's supplier context. A supplier added for a type is used first. Without one, gateway
 * entities are read through the "persistenceHandlerFactory" bean and reverse index entries
 * through the "reverseMapFactory" bean; any other type supplies null.
 */
public final class DefaultSupplierContext implements SupplierContext {

	private static final DefaultSupplierContext INSTANCE = new DefaultSupplierContext();

	private final Map<SupplierType, Function<String, ?>> suppliers = new ConcurrentHashMap<>();

	private final Map<SupplierType, BiFunction<String, String, ?>> suppliersWithSecondaryKey = new ConcurrentHashMap<>();

	private DefaultSupplierContext() {
	}

	public static DefaultSupplierContext getInstance() {
		return INSTANCE;
	}

	public void addSupplier(SupplierType supplierType, Function<String, ?> function) {
		suppliers.put(supplierType, function);
	}

	public void addSupplier(SupplierType supplierType, BiFunction<String, String, ?> function) {
		suppliersWithSecondaryKey.put(supplierType, function);
	}

	@Override
	public <T> Function<String, T> getSupplier(SupplierType supplierType, Class<T> clazz) {
		return id -> {
			Function<String, ?> function = suppliers.get(supplierType);
			Object value = function != null ? function.apply(id) : lookup(supplierType, id);
			return clazz.isInstance(value) ? clazz.cast(value) : null;
		};
	}

	@Override
	public <T> Function<String, T> getSupplier(SupplierType supplierType, String secondaryKey, Class<T> clazz) {
		return id -> {
			BiFunction<String, String, ?> function = suppliersWithSecondaryKey.get(supplierType);
			Object value = function == null ? null : function.apply(id, secondaryKey);
			return clazz.isInstance(value) ? clazz.cast(value) : null;
		};
	}

	/**
	 * Reads a stored entity or the ids under a reverse index key; null when the id is null, the
	 * type has no store, or the store's bean is not configured.
	 */
	private Object lookup(SupplierType supplierType, String id) {
		if (id == null || ConfigProvider.getInstance() == null) {
			return null;
		}
		if (supplierType instanceof GatewayEntityType) {
			IPersistenceHandlerFactory factory = (IPersistenceHandlerFactory) ConfigProvider.getInstance()
					.getBeanProvider().getBean("persistenceHandlerFactory");
			if (factory == null) {
				return null;
			}
			PersistenceHandler.GatewayPersistenceHandler<String, ?> handler = factory
					.getPersistenceHandler((GatewayEntityType) supplierType);
			return handler == null ? null : handler.getEntity(id);
		}
		if (supplierType instanceof ReverseIndexType) {
			IReverseMapFactory factory = (IReverseMapFactory) ConfigProvider.getInstance().getBeanProvider()
					.getBean("reverseMapFactory");
			if (factory == null) {
				return null;
			}
			IReverseMap<Object> reverseMap = factory.getReverseMap(supplierType);
			return reverseMap == null ? null : reverseMap.get(id);
		}
		return null;
	}
}
