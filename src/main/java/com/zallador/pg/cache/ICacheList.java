/*
 * Adds per-value list operations to a cache whose values are lists.
 */
package com.zallador.pg.cache;

import java.util.List;

public interface ICacheList<K, V> extends ICache<K, List<V>> {
    void add(K key, V value);

    void addIfAbsent(K key, V value);

    boolean removeValue(K key, V value);
}
