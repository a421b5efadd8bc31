/*
 * Holds one API's call count for a month as a serializable value object, filled and read through
 * plain accessors with no checks.
 */
package com.zallador.apigateway.cloud.model.metering;

import java.io.Serializable;

/**
 * The calls an API took in a month ("month-year", for example "3-2024"), reported against the
 * global transaction limits.
 */
public class LicenseMetricsInfo implements Serializable {

	/**
	 * A fixed serial version lets serialized instances be read back while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String apiId;
	private String apiName;
	private String apiVersion;
	/**
	 * Defaults to 0 until setTotalCount is called.
	 */
	private int totalCount;
	private String monthAndYear;
	/**
	 * Defaults to 0 until set; nothing here fixes its unit.
	 */
	private long creationDate;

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

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public String getMonthAndYear() {
		return monthAndYear;
	}

	public void setMonthAndYear(String monthAndYear) {
		this.monthAndYear = monthAndYear;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}
}
