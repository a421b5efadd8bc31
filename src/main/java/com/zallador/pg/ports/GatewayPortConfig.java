/*
 * Gateway port configuration that only passes the cacheable type and entity class through to
 * LocalPortConfig.
 */
package com.zallador.pg.ports;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.cache.CacheableType;

public class GatewayPortConfig extends LocalPortConfig {
    public GatewayPortConfig(final CacheableType type, final Class<? extends GatewayEntity> clazz) {
        super(type, clazz);
    }
}
