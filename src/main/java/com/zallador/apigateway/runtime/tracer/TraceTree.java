package com.zallador.apigateway.runtime.tracer;

import java.util.List;

/**
 * The spans of one traced message, as collected from a trace source.
 */
public interface TraceTree {

	List<TraceSpan> getSpans();
}
