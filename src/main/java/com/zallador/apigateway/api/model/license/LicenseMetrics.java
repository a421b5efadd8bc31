/*
 * Counts the calls made to one API in one month as a mutable bean on top of Event; the month and
 * year are kept together in a single string.
 */
package com.zallador.apigateway.api.model.license;

import com.zallador.apigateway.api.model.Event;

/**
 * The number of calls to an API in one month, as recorded for the licence.
 */
public class LicenseMetrics extends Event {

	private String apiId;
	private String apiName;
	private String monthAndYear;
	/**
	 * Starts at 0 and is only replaced through the setter; nothing here increments it.
	 */
	private int totalCount;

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

	public String getMonthAndYear() {
		return monthAndYear;
	}

	public void setMonthAndYear(String monthAndYear) {
		this.monthAndYear = monthAndYear;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * Fixed serialization id.
	 */
	private static final long serialVersionUID = 1L;
}
