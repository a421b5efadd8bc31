/*
 * Carries the EDA event-emission settings as a serializable bean: two endpoint flags, three
 * event-category flags, a performance-data flag and a report interval. Values pass through
 * unchanged, and no setter checks or couples fields, so any combination is kept as given,
 * including a negative interval.
 */
package com.zallador.pg.eda;

import java.io.Serializable;

public class EDACommunication implements Serializable {

	/**
	 * Pinned so that deserialization does not depend on a computed version, which would change
	 * whenever the members change.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The two endpoint flags and the interval rely on Java defaults, so a fresh object starts with
	 * every flag false and reportInterval 0, the same as the explicitly initialised flags.
	 */
	private boolean emitToDefaultEndpoint;
	private boolean emitToSqlEndpoint;
	private boolean publishLifeCycleEvents = false;
	private boolean publishPolicyViolationEvents = false;
	private boolean publishErrorEvents = false;
	private boolean perfDataEnabled = false;
	/**
	 * No unit or range is enforced, and zero is also what a fresh object holds.
	 */
	private int reportInterval;

	public boolean isEmitToDefaultEndpoint() {
		return emitToDefaultEndpoint;
	}

	public void setEmitToDefaultEndpoint(boolean emitToDefaultEndpoint) {
		this.emitToDefaultEndpoint = emitToDefaultEndpoint;
	}

	public boolean isEmitToSqlEndpoint() {
		return emitToSqlEndpoint;
	}

	public void setEmitToSqlEndpoint(boolean emitToSqlEndpoint) {
		this.emitToSqlEndpoint = emitToSqlEndpoint;
	}

	public boolean isPublishLifeCycleEvents() {
		return publishLifeCycleEvents;
	}

	public void setPublishLifeCycleEvents(boolean publishLifeCycleEvents) {
		this.publishLifeCycleEvents = publishLifeCycleEvents;
	}

	public boolean isPublishPolicyViolationEvents() {
		return publishPolicyViolationEvents;
	}

	public void setPublishPolicyViolationEvents(
			boolean publishPolicyViolationEvents) {
		this.publishPolicyViolationEvents = publishPolicyViolationEvents;
	}

	public boolean isPublishErrorEvents() {
		return publishErrorEvents;
	}

	public void setPublishErrorEvents(boolean publishErrorEvents) {
		this.publishErrorEvents = publishErrorEvents;
	}

	public boolean isPerfDataEnabled() {
		return perfDataEnabled;
	}

	public void setPerfDataEnabled(boolean perfDataEnabled) {
		this.perfDataEnabled = perfDataEnabled;
	}

	public int getReportInterval() {
		return reportInterval;
	}

	public void setReportInterval(int reportInterval) {
		this.reportInterval = reportInterval;
	}

	@Override
	public String toString() {
		return "EDACommunication [emitToDefaultEndpoint="
				+ emitToDefaultEndpoint + ", emitToSqlEndpoint="
				+ emitToSqlEndpoint + ", publishLifeCycleEvents="
				+ publishLifeCycleEvents + ", publishPolicyViolationEvents="
				+ publishPolicyViolationEvents + ", publishErrorEvents="
				+ publishErrorEvents + ", perfDataEnabled=" + perfDataEnabled
				+ ", reportInterval=" + reportInterval + "]";
	}

}
