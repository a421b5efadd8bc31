/*
 * Adapts an Ehcache to the GatewayCache interface: writes wrap each key and value in a new
 * Element, reads unwrap its object value, and name, size and keys come straight from the Ehcache.
 * The loading read, computeIfAbsent and removeIf are built from separate read, write and remove
 * calls, so their check and action are not one step.
 */
package com.zallador.pg.cache;

import com.zallador.apigateway.api.model.cache.RecordNotFoundException;
import com.zallador.apigateway.cache.GatewayCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * An implementation of {@code GatewayCache<K,V>} that delegates to ehcache net.sf.ehcache.Ehcache.
 *
 * @param <K> the object type for the cache keys
 * @param <V> the object type for the cached values
 */
public class DefaultBoundedCache<K, V>
    implements GatewayCache<K,V> {

    Ehcache cache;
    
    public DefaultBoundedCache(Ehcache cache) {
        this.cache = cache;
    }

    @Override
    public V read(K key, Reader<K, V> reader) {
        if (cache.get(key) == null) {
            try {
                // putIfAbsent keeps any entry stored by another caller in the meantime; if the
                // reader throws RecordNotFoundException nothing is stored.
                cache.putIfAbsent(new Element(key, reader.read(key)));
            }
            catch (RecordNotFoundException e) {
                // Ignored; read(key) below then returns null
            }
        }
        // Rereading returns whichever value ended up cached, not necessarily the one this call
        // loaded.
        return read(key);
    }

    @Override
    public V read(K key) {
        Element element = cache.get(key);
        if (element == null) {
            return null;
        }
        else {
            return (V) element.getObjectValue();
        }
    } //Read the value from the cache.

    @Override
    public void remove(K key) {
        cache.remove(key);
    }

    @Override
    public void write(K key, V value) {
        cache.put(new Element(key, value));
    }

    @Override
    public Collection<K> keys() {
        return cache.getKeys();
    }

    @Override
    public Collection<V> values() {
        List<K> keys = cache.getKeys();
        List<V> values = new ArrayList<>();
        // A key can expire or be removed between getKeys and get, so the returned values may be
        // fewer than keys().
        for (K key : keys) {
            Element element = cache.get(key);
            if (element != null) {
                values.add((V) element.getObjectValue());
            }
        }
        return values;
    }

    @Override
    public String getName() {
        return cache.getName();
    }

    @Override
    public Type getType() {
        return Type.BOUNDED;
    }

    @Override
    public int getSize() {
        return cache.getSize();
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        V cachedValue = read(key);
        if (cachedValue == null) {
            // A null from the mapping function is stored as an Element with a null value, so the
            // final read returns null.
            write(key, mappingFunction.apply(key));
        }
        return read(key);
    }

    @Override
    public void removeIf(K key, V value) {
        V cachedValue = read(key);
        // A null argument never matches, so it never removes an entry.
        if ((cachedValue != null) && cachedValue.equals(value)) {
            cache.remove(key);
        }
    }
}
