package com.zallador.pg.datawarp;

/**
 * T is the port type this warp hands out. K and V are the key and value types produced by
 * convertKey and convertValue.
 */
public interface DataWarp<T extends DataWarpPort<K, V>, K, V, C extends DataWarpPortConfig> {

    /**
     * Convert a DataWarpPortConfig into an IdentityPort
     *
     * @param config Config to fetch the port
     *
     * @return Returns the transport
     */
    T getPort(final C config);

    /**
     * Will be invoked by framework
     *
     * @param key the identity used for reading in data warp
     *
     * @return the value for the key or {@code null}
     */
    V dispatchRead(final K key);

    /**
     * Write a value to this data warp. Will be invoked by the framework
     *
     * @param key      the identity
     * @param value    value to write
     * @param isDelete true if the write is a delete
     *
     * @return the old value or {@code null}
     */
    V dispatchWrite(K key, V value, final boolean isDelete);

    /**
     * Used by framework to get a conversion of the object to the type required for the data warp
     *
     * @param key    actual object
     *
     * @return converted object
     */
    K convertKey(Object key);

    /**
     * Counterpart of convertKey for values. DataWarpOperations.dispatchWrite applies it before
     * dispatchWrite, deletes included.
     */
    V convertValue(Object value);

    /**
     * Registers a receiver
     *
     * @param key    id of receiver
     * @param sender sender of updates
     */
    void registerReceiver(final K key, final DataWarp<?, ?, ?, ?> sender);

}
