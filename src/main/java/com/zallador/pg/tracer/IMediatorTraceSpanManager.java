package com.zallador.pg.tracer;

import com.zallador.apigateway.api.model.tracer.MediatorTraceSpan;

/**
 * BEAN_NAME identifies the implementing bean and must match its registered name.
 */
public interface IMediatorTraceSpanManager {

	// Name of bean responsible for managing Trace Span saving and extraction activities
	public String BEAN_NAME = "mediatorTraceSpanManager";

	// Saves a new mediator trace span
	public void create(MediatorTraceSpan span);
}
