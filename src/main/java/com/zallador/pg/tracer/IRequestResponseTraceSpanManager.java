package com.zallador.pg.tracer;

import com.zallador.apigateway.api.model.tracer.RequestResponseTraceSpan;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.List;

/**
 * BEAN_NAME identifies the implementing bean. It must stay distinct from the other tracer manager
 * names so each lookup returns the right manager.
 */
public interface IRequestResponseTraceSpanManager {

	// Name of bean responsible for managing Trace Span saving and extraction activities
	public String BEAN_NAME = "requestResponseTraceSpanManager";

	// Saves a new request/response trace span
	public void create(RequestResponseTraceSpan span);

	// extracts all of the persisted RequestResponse Trace spans matching a query.
	public List<RequestResponseTraceSpan> getRequestResponseTraceSpans(
			GatewayQuery.RootQuery<RequestResponseTraceSpan> query);

}
