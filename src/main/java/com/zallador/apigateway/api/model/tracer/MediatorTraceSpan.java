package com.zallador.apigateway.api.model.tracer;

import com.zallador.apigateway.runtime.tracer.TraceSpan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The span of one mediator run of a traced message: the inputs it read, the outputs it wrote and
 * the configuration it ran with, in the order they were recorded, with its start and end.
 */
public class MediatorTraceSpan implements TraceSpan {

	private final String name;
	private final String spanId;
	private final String parentId;
	private final String prevSpanId;
	private String correlationID;
	private long startDate;
	private long endDate;
	private long startTime;
	private long endTime;
	private final Map<String, Object> inputs = new LinkedHashMap<>();
	private final Map<String, Object> outputs = new LinkedHashMap<>();
	private final Map<String, Object> configs = new LinkedHashMap<>();

	public MediatorTraceSpan(String name, String spanId, String parentId, String prevSpanId) {
		this.name = name;
		this.spanId = spanId;
		this.parentId = parentId;
		this.prevSpanId = prevSpanId;
	}

	public String getName() {
		return name;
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

	public String getCorrelationID() {
		return correlationID;
	}

	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}

	/**
	 * Records an input value; a later value under the same key replaces the earlier one.
	 */
	public void input(String key, Object value) {
		inputs.put(key, value);
	}

	public void output(String key, Object value) {
		outputs.put(key, value);
	}

	public void config(String key, Object value) {
		configs.put(key, value);
	}

	public Map<String, Object> getInputs() {
		return inputs;
	}

	public Map<String, Object> getOutputs() {
		return outputs;
	}

	public Map<String, Object> getConfigs() {
		return configs;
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
