/*
 * Holds the figures for one API operation over one interval as a mutable bean on top of Event;
 * every count, time and bound is stored exactly as its setter receives it, and no method computes
 * one figure from another.
 */
package com.zallador.apigateway.api.model.event;

import com.zallador.apigateway.api.model.Event;

/**
 * The performance figures of an API over one interval.
 */
public class PerformanceMetrics extends Event {

	private String apiId;
	private String apiName;
	private String apiVersion;
	private String operationName;
	private String sessionId;
	/**
	 * Availability is a string set by the caller, not worked out here from the counts below.
	 */
	private String availability;
	/**
	 * The three counts start at 0 and are independent: total 10, success 7 and fault 2 is stored
	 * as given, since nothing checks that success plus fault equals total.
	 */
	private int totalCount;
	private int successCount;
	private int faultCount;
	/**
	 * Minimum, maximum and average are set separately; the average is not derived from the other
	 * two, and this class fixes no unit for them.
	 */
	private long minResponseTime;
	private long maxResponseTime;
	private long avgResponseTime;
	/**
	 * The interval bounds are plain longs, with no check that start is not after stop.
	 */
	private long intervalStart;
	private long intervalStop;

	public String getApiId() {
		return apiId;
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getAvailability() {
		return availability;
	}

	public void setAvailability(String availability) {
		this.availability = availability;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	public int getFaultCount() {
		return faultCount;
	}

	public void setFaultCount(int faultCount) {
		this.faultCount = faultCount;
	}

	public long getMinResponseTime() {
		return minResponseTime;
	}

	public void setMinResponseTime(long minResponseTime) {
		this.minResponseTime = minResponseTime;
	}

	public long getMaxResponseTime() {
		return maxResponseTime;
	}

	public void setMaxResponseTime(long maxResponseTime) {
		this.maxResponseTime = maxResponseTime;
	}

	public long getAvgResponseTime() {
		return avgResponseTime;
	}

	public void setAvgResponseTime(long avgResponseTime) {
		this.avgResponseTime = avgResponseTime;
	}

	public long getIntervalStart() {
		return intervalStart;
	}

	public void setIntervalStart(long intervalStart) {
		this.intervalStart = intervalStart;
	}

	public long getIntervalStop() {
		return intervalStop;
	}

	public void setIntervalStop(long intervalStop) {
		this.intervalStop = intervalStop;
	}

	/**
	 * Fixed serialization id, which stays the same when fields are added.
	 */
	private static final long serialVersionUID = 1L;
}
