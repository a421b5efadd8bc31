/*
 * Declares the map-style operations that CacheManager hands out for every cache type. Method names
 * and signatures follow java.util.Map, and ICacheList extends this interface for caches whose
 * values are lists.
 */
package com.zallador.pg.cache;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public interface ICache<K, V> {
    int size();

    boolean isEmpty();

    V get(Object key);

    V put(K key, V value);

    V remove(Object key);

    void putAll(Map<? extends K, ? extends V> m);

    void clear();

    Set<K> keySet();

    Collection<V> values();

    V putIfAbsent(K key, V value);

    V computeIfAbsent(K key,
                      Function<? super K, ? extends V> mappingFunction);

    boolean remove(Object key, Object value);

    @Deprecated
    boolean containsKey(Object key);

    @Deprecated
    boolean containsValue(Object value);
}
