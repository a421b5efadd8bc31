/*
 * Mutable port configuration pairing a cacheable type with a gateway entity class. Ports use the
 * type to build ring headers and the class as the target when converting ring results.
 */
package com.zallador.pg.ports;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.pg.datawarp.DataWarpPortConfig;

public class LocalPortConfig implements DataWarpPortConfig {
    private CacheableType type;
    private Class<? extends GatewayEntity> entityClass;

    public LocalPortConfig(final CacheableType type, final Class<? extends GatewayEntity> clazz) {
        this.type = type;
        this.entityClass = clazz;
    }

    public CacheableType getType() {
        return type;
    }

    /**
     * Neither the constructor nor the setters check for null, so both fields may end up null.
     */
    public void setType(final CacheableType type) {
        this.type = type;
    }

    public Class<? extends GatewayEntity> getEntityClass() {
        return entityClass;
    }

    public void setEntityClass(final Class<? extends GatewayEntity> entityClass) {
        this.entityClass = entityClass;
    }

    @Override
    public String toString() {
        return "LocalPortConfig{" +
                "type=" + type +
                ", entityClass=" + entityClass +
                '}';
    }
}
