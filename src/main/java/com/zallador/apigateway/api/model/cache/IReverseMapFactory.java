package com.zallador.apigateway.api.model.cache;

/**
 * Gives the reverse index kept for a reverse index type.
 */
public interface IReverseMapFactory {

	<V> IReverseMap<V> getReverseMap(Object reverseIndexType);
}
