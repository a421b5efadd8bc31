package com.zallador.pg.tracer;

import com.zallador.apigateway.api.model.tracer.ServerLogTraceSpan;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.List;

/**
 * BEAN_NAME identifies the implementing bean. It must stay distinct from the other tracer manager
 * names so each lookup resolves correctly.
 */
public interface IServerLogTraceSpanManager {

	// Name of bean responsible for managing Trace Span saving and extraction activities
	public String BEAN_NAME = "serverLogTraceSpanManager";

	// Saves a new ServerLog trace span
	public void create(ServerLogTraceSpan span);

	// extracts all of the persisted ServerLog Trace spans matching a query.
	public List<ServerLogTraceSpan> getServerLogTraceSpans(GatewayQuery.RootQuery<ServerLogTraceSpan> query);

}
