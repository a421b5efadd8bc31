package com.zallador.apigateway.api.model.tracer;

import com.zallador.apigateway.runtime.tracer.ServerLogInfo;
import com.zallador.apigateway.runtime.tracer.TraceSpan;

/**
 * The server log lines written during one span of a traced message. It carries the id of the
 * span it belongs to, so a trace tree shows the lines beneath that span.
 */
public class ServerLogTraceSpan implements TraceSpan {

	private final ServerLogInfo serverLogInfo;
	private final String spanId;
	private final String parentId;
	private final String prevSpanId;
	private String originalSpanId;
	private String correlationID;
	private long startDate;
	private long endDate;

	public ServerLogTraceSpan(ServerLogInfo serverLogInfo, String spanId, String parentId, String prevSpanId) {
		this.serverLogInfo = serverLogInfo;
		this.spanId = spanId;
		this.parentId = parentId;
		this.prevSpanId = prevSpanId;
	}

	public ServerLogInfo getServerLogInfo() {
		return serverLogInfo;
	}

	@Override
	public String getSpanId() {
		return spanId;
	}

	@Override
	public String getParentId() {
		return parentId;
	}

	@Override
	public String getPrevSpanId() {
		return prevSpanId;
	}

	public String getOriginalSpanId() {
		return originalSpanId;
	}

	public void setOriginalSpanId(String originalSpanId) {
		this.originalSpanId = originalSpanId;
	}

	public String getCorrelationID() {
		return correlationID;
	}

	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}
}
