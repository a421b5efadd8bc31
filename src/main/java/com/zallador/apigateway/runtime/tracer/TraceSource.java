/*
 * Identified trace source: a query yields correlation IDs, and each ID then fetches a trace tree
 * or span list.
 */
package com.zallador.apigateway.runtime.tracer;

import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.List;

public interface TraceSource<T> {
    String getSourceId();

    List<CorrelationIDInfo> query(GatewayQuery.RootQuery<T> query);

    TraceTree getTraceTree(CorrelationIDInfo correlationIDInfo);

    List<TraceSpan> getTraceSpans(CorrelationIDInfo correlationIDInfo);
}
