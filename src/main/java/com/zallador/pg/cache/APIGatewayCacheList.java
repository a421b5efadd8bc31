package com.zallador.pg.cache;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Maps each key to a list of values. Lists are created on demand as CopyOnWriteArrayList, so
 * readers iterate a snapshot while writers add.
 */
public class APIGatewayCacheList<K, V> extends APIGatewayCache<K, List<V>> implements ICacheList<K, V> {

    @Override
    public void add(K key, V value) {
        cache.compute(key, (k, list) -> {
            if (list == null) {
                list = new CopyOnWriteArrayList<V>();
            }
            //CopyOnWriteArrayList creates a new copy-thread-safe-list every modification operation, make sure it is not included in loops.
            //CopyOnWriteArrayList is the best for large reads and iterations and small modifications.
            list.add(value);
            return list;
        });
    }

    @Override
    public void addIfAbsent(K key, V value) {
        // The cast holds only while every list under this key was created by add or addIfAbsent; a
        // list stored with put may be of another type.
        cache.compute(key, (k, list) -> {
            if (list == null) {
                list = new CopyOnWriteArrayList<V>();
            }
            //CopyOnWriteArrayList creates a new copy-thread-safe-list every modification operation, make sure it is not included in loops.
            //CopyOnWriteArrayList is the best for large reads and iterations and small modifications.
            ((CopyOnWriteArrayList<V>) list).addIfAbsent(value);
            return list;
        });
    }

    @Override
    public boolean removeValue(K key, V value) {
        List<V> values = cache.get(key);
        if (values == null) {
            return false;
        }
        boolean removed = values.remove(value);
        // Drops the key only if its list now equals an empty list; a list that gained an element
        // in the meantime is kept.
        cache.remove(key, Collections.emptyList());
        return removed;
    }
}
