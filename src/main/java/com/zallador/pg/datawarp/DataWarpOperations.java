package com.zallador.pg.datawarp;

/**
 * Bridges untyped callers to a typed warp. The key, and for writes the value, pass through the
 * warp's own convertKey and convertValue first, so those decide what is accepted.
 */
public final class DataWarpOperations {

    private DataWarpOperations() {
    }

    /**
     * Will be invoked by framework
     *
     * @param key     the identity used for reading in data warp
     * @param dataWarp the current data warp
     * @return the value for the key or {@code null}
     */
    @SuppressWarnings("unchecked")
    public static <T extends DataWarpPort<K, V>, K, V, C extends DataWarpPortConfig> V dispatchRead(final DataWarp<T, K, V, C> dataWarp,
        final Object key
    ) {
        return dataWarp.dispatchRead(dataWarp.convertKey(key));
    }


    /**
     * Write a value to this data warp. Will be invoked by the framework
     *
     * @param key      the identity
     * @param value    value to write
     * @param isDelete true if the write is a delete
     * @param dataWarp the current data warp
     *
     * @return the old value or {@code null}
     */
    @SuppressWarnings("unchecked")
    public static <T extends DataWarpPort<K, V>, K, V, C extends DataWarpPortConfig> V dispatchWrite(final DataWarp<T, K, V, C> dataWarp,
        final Object key, final Object value,
        final boolean isDelete
    ) {
        // The value is converted even when isDelete is true.
        return dataWarp.dispatchWrite(dataWarp.convertKey(key), dataWarp.convertValue(value), isDelete);
    }
}
