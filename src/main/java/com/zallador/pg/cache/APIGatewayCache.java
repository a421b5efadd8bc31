/*
 * Backs the ICache interface with one ConcurrentHashMap, so every operation follows that map's
 * thread-safety and null rules: a null key or value makes put, get and the other key-based calls
 * throw NullPointerException. keySet and values return live views that change with the cache.
 * Because the map is serializable, an instance serializes together with its entries when the keys
 * and values are serializable.
 */
package com.zallador.pg.cache;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * An in-memory cache that keeps its entries in a ConcurrentHashMap; each method hands on to the map.
 */
public class APIGatewayCache<K, V> implements ICache<K, V>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The entries of this cache. Subclasses work on it directly.
     */
    protected final ConcurrentHashMap<K, V> cache = new ConcurrentHashMap<>();

    @Override
    public int size() {
        return cache.size();
    }

    @Override
    public boolean isEmpty() {
        return cache.isEmpty();
    }

    @Override
    public V get(Object key) {
        return cache.get(key);
    }

    @Override
    public V put(K key, V value) {
        return cache.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return cache.remove(key);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        cache.putAll(m);
    }

    @Override
    public void clear() {
        cache.clear();
    }

    @Override
    public Set<K> keySet() {
        // The returned set is backed by the map, so removing a key from it removes that entry from
        // the cache.
        return cache.keySet();
    }

    @Override
    public Collection<V> values() {
        return cache.values();
    }

    @Override
    public V putIfAbsent(K key, V value) {
        return cache.putIfAbsent(key, value);
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        // The map runs the function atomically for an absent key; a null result stores nothing and
        // returns null.
        return cache.computeIfAbsent(key, mappingFunction);
    }

    @Override
    public boolean remove(Object key, Object value) {
        return cache.remove(key, value);
    }

    @Override
    @Deprecated
    public boolean containsKey(Object key) {
        return cache.containsKey(key);
    }

    @Override
    @Deprecated
    public boolean containsValue(Object value) {
        return cache.containsValue(value);
    }
}
