package com.zallador.apigateway.api.model.solution;

import com.zallador.apigateway.persistence.PersistenceHandler;

/**
 * Keeps the gateway scopes (bean "scopeManager").
 */
public interface IGatewayScopeManager {

	/**
	 * The gateway scope with this id, or null.
	 */
	GatewayScope getGatewayScope(String id);

	/**
	 * Saves the gateway scope, replacing the one stored under its id.
	 */
	GatewayScope updateGatewayScope(GatewayScope gatewayScope);

	/**
	 * The store the gateway scopes are kept in, keyed by id.
	 */
	PersistenceHandler.GatewayPersistenceHandler<String, GatewayScope> getPersistenceHandler();
}
