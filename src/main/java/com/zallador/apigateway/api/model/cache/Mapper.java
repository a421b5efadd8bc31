package com.zallador.apigateway.api.model.cache;

import java.util.Collection;

/**
 * Gives the keys under which a value is put into a reverse index.
 */
public interface Mapper<V> {

	/**
	 * Returns the keys of the value; an empty collection leaves it out of the index.
	 */
	Collection<String> index(V value);
}
