package com.zallador.apigateway.api.model.security.strategy;

/**
 * Gives the strategies the gateway holds, by id.
 */
public interface IStrategyManager {

	BaseStrategy getStrategy(String id);
}
