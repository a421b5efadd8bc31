package com.zallador.pg.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The cache a node keeps in front of its local store for the values it serves to the ring. Each
 * value is held under a lease: it is served from memory until its lease term has passed, and is
 * then loaded from the store again. A lease term of 0 or less never expires.
 *
 * @param <K> the object type for the cache keys
 * @param <V> the object type for the cached values
 */
public class LeaseBasedCacheServer<K, V> {

    private final Map<K, Leased<V>> entries = new ConcurrentHashMap<>();
    private volatile long lease;

    public LeaseBasedCacheServer(long lease) {
        this.lease = lease;
    }

    /**
     * Sets the lease term, in milliseconds, for the values cached from now on.
     */
    public void setLease(long lease) {
        this.lease = lease;
    }

    /**
     * The cached value while its lease holds; else the value the loader gives, which is cached
     * under a new lease (a null value is not cached).
     */
    public V read(K key, Function<K, V> loader) {
        Leased<V> entry = entries.get(key);
        if (entry != null && entry.end >= System.currentTimeMillis()) {
            return entry.value;
        }
        V value = loader.apply(key);
        write(key, value);
        return value;
    }

    /**
     * Caches the value under a new lease; a null value removes the key.
     */
    public void write(K key, V value) {
        if (value == null) {
            entries.remove(key);
        } else {
            long term = lease;
            entries.put(key, new Leased<>(value, term > 0 ? System.currentTimeMillis() + term : Long.MAX_VALUE));
        }
    }

    public void remove(K key) {
        entries.remove(key);
    }

    /**
     * A cached value and the end of its lease, in milliseconds since the epoch.
     */
    private static final class Leased<V> {
        private final V value;
        private final long end;

        private Leased(V value, long end) {
            this.value = value;
            this.end = end;
        }
    }
}
