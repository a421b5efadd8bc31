/*
 * Records one invocation of a traced message as a span. The span id, parent id and previous span
 * id are fixed at construction and link it into the trace; everything else is filled in later
 * through setters and the request and response maps. Both maps keep keys in the order they were
 * first recorded. A plain put overwrites an earlier value, while the IfAbsent variants keep the
 * first value. The getters return the live maps, so changes made through them show up in the span.
 */
package com.zallador.apigateway.api.model.tracer;

import com.zallador.apigateway.runtime.tracer.TraceSpan;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The span of one invocation made or received while a message was traced: its type, the request
 * sent, the response received and its status code, with its start and end.
 */
public class RequestResponseTraceSpan implements TraceSpan {

	/**
	 * The only constructor argument that can change later, through setType.
	 */
	private String type;
	private final String spanId;
	private final String parentId;
	private final String prevSpanId;
	private String correlationID;
	private String apiId;
	private String statusCode;
	private long startDate;
	private long endDate;
	private long startTime;
	private long endTime;
	/**
	 * A LinkedHashMap accepts null keys and values, and re-putting an existing key keeps its
	 * original position.
	 */
	private final Map<String, Object> request = new LinkedHashMap<>();
	private final Map<String, Object> response = new LinkedHashMap<>();

	public RequestResponseTraceSpan(String type, String spanId, String parentId, String prevSpanId) {
		this.type = type;
		this.spanId = spanId;
		this.parentId = parentId;
		this.prevSpanId = prevSpanId;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCorrelationID() {
		return correlationID;
	}

	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}

	public String getApiId() {
		return apiId;
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public void request(String key, Object value) {
		request.put(key, value);
	}

	/**
	 * The supplier is called only when no value is recorded under the key yet.
	 */
	public void requestIfAbsent(String key, Supplier<Object> value) {
		// containsKey is also true for a key recorded with a null value, so such a key is never
		// filled by the supplier.
		if (!request.containsKey(key)) {
			request.put(key, value.get());
		}
	}

	public void response(String key, Object value) {
		response.put(key, value);
	}

	/**
	 * Same rule as requestIfAbsent, applied to the response map: an existing key keeps its value
	 * and the supplier is not called.
	 */
	public void responseIfAbsent(String key, Supplier<Object> value) {
		if (!response.containsKey(key)) {
			response.put(key, value.get());
		}
	}

	public Map<String, Object> getRequest() {
		return request;
	}

	public Map<String, Object> getResponse() {
		return response;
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

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
