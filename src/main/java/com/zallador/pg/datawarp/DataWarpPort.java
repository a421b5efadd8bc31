package com.zallador.pg.datawarp;

public interface DataWarpPort<K, V> {

    /**
     * Read the value for key
     *
     * @param key Key
     *
     * @return Value for the key
     */
    V read(K key);

    /**
     * Write a value for key
     *
     * @param key   Key
     * @param value Value that will be passed
     *
     * @return Value if write was successful else null
     */
    V write(K key, V value);

    /**
     * Remove a key
     *
     * @param key Key for removal
     *
     * @return the removed value or null
     */
    V delete(K key);

    /**
     * Removes a key with a given value. GatewayDataWarpPort ignores the value, while
     * GatewayReverseMapDWPort passes it on to the ring.
     */
    V delete(final K key, final V value);
}
