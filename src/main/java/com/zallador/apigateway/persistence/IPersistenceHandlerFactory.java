package com.zallador.apigateway.persistence;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.GatewayEntityType;

/**
 * Gives the persistence handler of a kind of gateway entity (bean "persistenceHandlerFactory").
 */
public interface IPersistenceHandlerFactory {

	<V extends GatewayEntity> PersistenceHandler.GatewayPersistenceHandler<String, V> getPersistenceHandler(
			GatewayEntityType entityType);
}
