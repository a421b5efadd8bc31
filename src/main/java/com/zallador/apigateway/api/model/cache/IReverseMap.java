package com.zallador.apigateway.api.model.cache;

import java.util.Collection;

/**
 * A reverse index: for each key, the ids of the entities indexed under it.
 */
public interface IReverseMap<V> {

	/**
	 * Returns the ids indexed under the key, or null when there are none.
	 */
	Collection<String> get(String key);

	/**
	 * Removes the value from the index entry of the key.
	 */
	void removeFromIndex(String key, V value);
}
