package com.zallador.apigateway.runtime.tracer;

/**
 * One step of a traced message flow. A span names its parent and the sibling that ran just before
 * it (null for the first one), which places it in a trace tree.
 */
public interface TraceSpan {

	String getSpanId();

	String getParentId();

	String getPrevSpanId();
}
