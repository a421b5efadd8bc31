/*
 * Supplies global authentication strategies for a token class and preferred issuer;
 * AuthStrategyFactory filters them further by applicability.
 */
package com.zallador.pg.security.strategy;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;

import java.util.List;

public interface IStrategyFactory {
	<T> List<AuthStrategy<T, ?>> getStrategies(Class<T> tokenClass, SupplierContext context,String preferredTokenIssuer);
}
