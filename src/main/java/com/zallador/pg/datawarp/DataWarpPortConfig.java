package com.zallador.pg.datawarp;

/**
 * Marker type that warps receive as C in getPort(config).
 */
public interface DataWarpPortConfig {
}
