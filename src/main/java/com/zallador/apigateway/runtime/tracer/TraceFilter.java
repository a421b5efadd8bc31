/*
 * Marker interface for trace filters; it declares no methods.
 */
package com.zallador.apigateway.runtime.tracer;

public interface TraceFilter {
}
