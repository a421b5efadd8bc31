package com.zallador.apigateway.cache;

import com.zallador.apigateway.api.model.cache.RecordNotFoundException;

import java.util.Collection;
import java.util.function.Function;

/**
 * A named cache of the gateway.
 *
 * @param <K> the object type for the cache keys
 * @param <V> the object type for the cached values
 */
public interface GatewayCache<K, V> {

	/**
	 * The value under the key; on a miss the reader loads it (bounded caches only).
	 */
	V read(K key, Reader<K, V> reader);

	/**
	 * The cached value under the key, or null.
	 */
	V read(K key);

	void write(K key, V value);

	void remove(K key);

	/**
	 * Removes the entry only when its value equals the given one.
	 */
	void removeIf(K key, V value);

	V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction);

	Collection<K> keys();

	Collection<V> values();

	String getName();

	Type getType();

	int getSize();

	/**
	 * Loads the value of a key missing from the cache.
	 */
	interface Reader<K, V> {
		V read(K key) throws RecordNotFoundException;
	}

	/**
	 * How a cache keeps its entries: bounded (entries may be evicted), or unbounded for a small
	 * or a large number of entries.
	 */
	enum Type {
		BOUNDED,
		SMALL_UNBOUNDED,
		LARGE_UNBOUNDED
	}
}
