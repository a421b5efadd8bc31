package com.zallador.pg.datawarp;

/**
 * Ports look up their warps here by class, for example ActiveRingDataWarp.class.
 */
public interface DataSpace {

    /**
     * Select a data warp for this DataSpace
     *
     * @param clazz the type class to select the data warp
     */
    <T extends DataWarpPort<K, V>, K, V, X extends DataWarp<T, K, V, C>, C extends DataWarpPortConfig> X getDataWarp(
        Class<X> clazz);

    /**
     * @return the configuration of this DataSpace
     */
    DataSpaceConfig getConfig();
}
