/*
 * Holds one application's quota usage under a plan of a package as a serializable entity.
 * getEntityId returns the policy action key, so that key is the record's id. The class pairs the
 * usage figures (used against allowed quota, success and failure counts) with the interval
 * settings and the timing and tick fields. Every field is a plain accessor with no checks or
 * derived values. toString prints the key, usage, interval and start time for logs.
 */
package com.zallador.apigateway.packages;

import com.zallador.apigateway.api.model.GatewayEntity;

import java.io.Serializable;

/**
 * The quota used by one application under one plan of a package, kept so that the usage survives
 * a restart. It is stored under its policy action key, which holds the package, plan and
 * application ids.
 */
public class QuotaAccumulator implements GatewayEntity, Serializable {

	/**
	 * A fixed serial version lets stored instances be read back while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String applicationId;
	private String applicationName;
	private String packageId;
	private String packageName;
	private String planId;
	private String planName;
	/**
	 * Doubles as the entity id, so it is null until set.
	 */
	private String policyActionKey;
	private long startTime;
	private long lastSurvivalTime;
	private int successCount;
	private int failureCount;
	private int lastTickInterval;
	private int startTickInterval;
	private int restoredIntervalInSeconds;
	/**
	 * usedQuota and quotaAllowed are long values, while the success and failure counts are int
	 * values; all of them default to 0.
	 */
	private long usedQuota;
	private long quotaAllowed;
	/**
	 * interval and intervalUnit are kept as text; nothing in this class parses or checks them.
	 */
	private String interval;
	private String intervalUnit;
	/**
	 * The calendar-week helpers in IntervalProcessorHelper and CommonUtils accept a day name such
	 * as " monday ", which they trim and upper-case; other text makes DayOfWeek.valueOf throw
	 * IllegalArgumentException.
	 */
	private String startDayOfTheWeek;
	/**
	 * Defaults to false until set.
	 */
	private boolean multipleEntry;

	/**
	 * Changing the policy action key through its setter also changes the entity id.
	 */
	@Override
	public String getEntityId() {
		return policyActionKey;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPlanId() {
		return planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	public String getPlanName() {
		return planName;
	}

	public void setPlanName(String planName) {
		this.planName = planName;
	}

	public String getPolicyActionKey() {
		return policyActionKey;
	}

	public void setPolicyActionKey(String policyActionKey) {
		this.policyActionKey = policyActionKey;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getLastSurvivalTime() {
		return lastSurvivalTime;
	}

	public void setLastSurvivalTime(long lastSurvivalTime) {
		this.lastSurvivalTime = lastSurvivalTime;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	public int getFailureCount() {
		return failureCount;
	}

	public void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}

	public int getLastTickInterval() {
		return lastTickInterval;
	}

	public void setLastTickInterval(int lastTickInterval) {
		this.lastTickInterval = lastTickInterval;
	}

	public int getStartTickInterval() {
		return startTickInterval;
	}

	public void setStartTickInterval(int startTickInterval) {
		this.startTickInterval = startTickInterval;
	}

	public int getRestoredIntervalInSeconds() {
		return restoredIntervalInSeconds;
	}

	public void setRestoredIntervalInSeconds(int restoredIntervalInSeconds) {
		this.restoredIntervalInSeconds = restoredIntervalInSeconds;
	}

	public long getUsedQuota() {
		return usedQuota;
	}

	public void setUsedQuota(long usedQuota) {
		this.usedQuota = usedQuota;
	}

	public long getQuotaAllowed() {
		return quotaAllowed;
	}

	public void setQuotaAllowed(long quotaAllowed) {
		this.quotaAllowed = quotaAllowed;
	}

	public String getInterval() {
		return interval;
	}

	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getIntervalUnit() {
		return intervalUnit;
	}

	public void setIntervalUnit(String intervalUnit) {
		this.intervalUnit = intervalUnit;
	}

	public String getStartDayOfTheWeek() {
		return startDayOfTheWeek;
	}

	public void setStartDayOfTheWeek(String startDayOfTheWeek) {
		this.startDayOfTheWeek = startDayOfTheWeek;
	}

	public boolean isMultipleEntry() {
		return multipleEntry;
	}

	public void setMultipleEntry(boolean multipleEntry) {
		this.multipleEntry = multipleEntry;
	}

	@Override
	public String toString() {
		// Leaves out the names, ids and counters; unset text fields print as null.
		return "QuotaAccumulator[" + policyActionKey + ", used " + usedQuota + " of " + quotaAllowed + ", interval "
				+ interval + " " + intervalUnit + ", start " + startTime + "]";
	}
}
