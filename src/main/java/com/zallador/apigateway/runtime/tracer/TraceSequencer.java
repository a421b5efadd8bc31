/*
 * Contract turning a list of trace trees into ordered trace logs.
 */
package com.zallador.apigateway.runtime.tracer;

import java.util.List;

public interface TraceSequencer {

	public List<SimpleTraceTree.TraceLog> sequence(List<TraceTree> tracetree);
}
