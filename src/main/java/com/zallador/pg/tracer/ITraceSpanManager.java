package com.zallador.pg.tracer;

import com.zallador.apigateway.runtime.tracer.TraceSpan;

import java.util.Collection;

/**
 * Resolved by this bean name when a tracer session closes. It receives all three span types
 * together.
 */
public interface ITraceSpanManager {

	// Name of bean responsible for managing Trace Span saving and extraction activities
	public String BEAN_NAME = "traceSpanManager";

	// Saves the given trace spans
	public void saveTraceSpans(Collection<TraceSpan> spans);
}
