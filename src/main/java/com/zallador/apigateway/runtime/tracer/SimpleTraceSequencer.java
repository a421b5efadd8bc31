/*
 * Merges every given trace tree into one SimpleTraceTree, sequences it, then returns its flattened
 * log list; a null input gives an empty list.
 */
package com.zallador.apigateway.runtime.tracer;

import java.util.Collections;
import java.util.List;

public class SimpleTraceSequencer implements TraceSequencer {

	@Override
	public List<SimpleTraceTree.TraceLog> sequence(List<TraceTree> traceTreeList) {
		if (traceTreeList==null) {
			return Collections.emptyList();
		}
		SimpleTraceTree traceTree = new SimpleTraceTree();
		for (TraceTree l_traceTree : traceTreeList) {
			traceTree.merge(l_traceTree);
		}
		
		traceTree.sequence();
		
		return traceTree.flatten();
	}

}
