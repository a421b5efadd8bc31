/*
 * Hands out typed persistence handlers for gateway entity types through a factory bean that is
 * looked up by name.
 */
package com.zallador.pg.persistence;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.persistence.IPersistenceHandlerFactory;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.init.BeanConfigUtil;

public class PersistenceHandlerUtil {

	private PersistenceHandlerUtil() {
	}

	private static IPersistenceHandlerFactory getPersistenceHandlerFactory() {
		// The bean is fetched on every call rather than cached.
		return (IPersistenceHandlerFactory) BeanConfigUtil.getInstance().getBean("persistenceHandlerFactory");
	}

	public static <V extends GatewayEntity> PersistenceHandler.GatewayPersistenceHandler<String, V> getPersistenceHandler(
			GatewayEntityType entityType) {
		// The value type V is inferred by the caller and is not checked here, so asking for the
		// wrong V only fails later, when values are used.
		return getPersistenceHandlerFactory().getPersistenceHandler(entityType);
	}

}
