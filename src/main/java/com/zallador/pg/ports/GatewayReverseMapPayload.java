/*
 * Distributed entity carrying a concurrent set of ids and a primary node that is set through the
 * DistributedEntity interface. Its no-argument constructor and setters let Jackson build it when
 * converting ring results.
 */
package com.zallador.pg.ports;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.ds.ConcurrentHashSet;

import java.util.Optional;

public class GatewayReverseMapPayload implements GatewayEntity.DistributedEntity {
    private ConcurrentHashSet<String> ids;
    private GatewayEntity.DistributedValue.Node primaryNode;

    public GatewayReverseMapPayload() {
    }

    public GatewayReverseMapPayload(final ConcurrentHashSet<String> ids) {
        this.ids = ids;
    }

    public ConcurrentHashSet<String> getIds() {
        return ids;
    }

    public void setIds(final ConcurrentHashSet<String> ids) {
        this.ids = ids;
    }

    @Override
    public GatewayEntity.DistributedValue.Node getPrimaryNode() {
        return primaryNode;
    }

    @Override
    public void setPrimaryNode(final GatewayEntity.DistributedValue.Node primaryNode) {
        this.primaryNode = primaryNode;
    }

    /**
     * Always returns null, because this payload carries no entity id.
     */
    public String getEntityId() {
        return null;
    }

    @Override
    public String toString() {
        // A null primary node prints as "N/A", while null ids print as "null".
        return "GatewayReverseMapPayload{" +
                "ids=" + ids +
                ", primaryNode=" +  Optional.ofNullable(primaryNode).map(GatewayEntity.DistributedValue.Node::toString).orElse("N/A") +
                '}';
    }
}
