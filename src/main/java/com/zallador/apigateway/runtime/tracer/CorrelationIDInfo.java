package com.zallador.apigateway.runtime.tracer;

/**
 * A correlation id of a traced message and the time window (epoch milliseconds) of its
 * processing.
 */
public class CorrelationIDInfo {

	private final String correlationId;
	private long startDate;
	private long endDate;

	public CorrelationIDInfo(String correlationId) {
		this.correlationId = correlationId;
	}

	public String getCorrelationId() {
		return correlationId;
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
