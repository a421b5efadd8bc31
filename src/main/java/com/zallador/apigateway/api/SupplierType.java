package com.zallador.apigateway.api;

/**
 * A kind of value that a {@link SupplierContext} hands out by id: the gateway entity types, the
 * reverse indexes and the {@link NonGatewayEntitySupplierType}s.
 */
public interface SupplierType {
}
