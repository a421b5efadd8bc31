/*
 * Mutable holder for a single gateway entity. The no-argument constructor leaves the entity null
 * until setEntity is called.
 */
package com.zallador.pg.ports;

import com.zallador.apigateway.api.model.GatewayEntity;

public class GatewayPayload {
    private GatewayEntity entity;

    public GatewayPayload() {
    }

    public GatewayPayload(final GatewayEntity entity) {
        this.entity = entity;
    }

    public void setEntity(final GatewayEntity entity) {
        this.entity = entity;
    }

    public GatewayEntity getEntity() {
        return entity;
    }
}
