/*
 * Declares the storage contract for license usage: per-API metrics, notification criteria,
 * notifications, per-API usage records and monthly aggregates, along with usage queries by month.
 * LicenseEventSender looks up an implementation by BEAN_NAME and calls saveLicenseMetrics once per
 * formatted license event.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.license.APIUsageDetails;
import com.zallador.apigateway.api.model.license.LicenseMetrics;
import com.zallador.apigateway.api.model.license.MonthlyAggregatedDetails;
import com.zallador.apigateway.api.model.license.NotificationCriteria;
import com.zallador.apigateway.api.model.license.Notifications;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ILicensePersistenceHandler {
	/**
	 * Bean name that callers pass to BeanConfigUtil to obtain the implementation;
	 * LicenseEventSender skips saving when the lookup yields null.
	 */
	public static final String BEAN_NAME = "licensePersistenceHandler";

	/**
	 * LicenseEventSender calls this only for metrics whose total count is above zero.
	 */
	public void saveLicenseMetrics(LicenseMetrics lc);
	
	public List<NotificationCriteria> getAllNotificationCriteria();
	
	public List<Notifications> getCurrentMonthNotifications();
	
	public Notifications getCurrentMonthLatestNotification();
	
	public NotificationCriteria getNotificationCriteria(String id);
	
	public APIUsageDetails getAPIUsageDetailsRecord(String apiId);
	
	public List<NotificationCriteria> getAllNotifications();
	
	public void saveNotification(Notifications notification);
	
	public void saveNotificationCriteria(NotificationCriteria notificationCriteria);
	
	public void saveAPIUsageDetailsRecord(APIUsageDetails record);
	
	public void updateNotificationCriteria(NotificationCriteria notificationCriteria);
	
	/**
	 * @return The total usage for the current month of license metrics 
	 */
	public BigDecimal currentMonthUsage();
	
	/**
	 * The LicenseMetrics built by LicenseInfoFormatter carry monthAndYear as a one-based month, a
	 * slash, then the year.
	 */
	public BigDecimal getMonthlyUsage(String monthAndYear);

	public boolean checkNotificationExistsAlready(
			Map<String, String> notificationCriteria);

	public boolean checkNotificationCriteriaExistsAlready(
			Map<String, String> notificationCriteria);

	public boolean deleteNotificationCriteria(String id);
	
	public boolean deleteAllNotifications();

	public Collection<GatewayAPI> getAllGatewayAPIS(String[] filterByApis);

	public long apiSpecificUsageForMonth(String apiName, String monthAndYear);

	public void updateAPIUsageDetailsRecord(APIUsageDetails usageDetailsRecord);

	/**
	 * Saves the monthly aggregated license usage details.
	 * @param details
	 */
	public void saveMonthlyAggregatedDetails(MonthlyAggregatedDetails details);

	/**
	 * Unlike getMonthlyUsage, this takes the month and year as separate numbers rather than one
	 * combined string.
	 */
	public MonthlyAggregatedDetails getLicenseUsageDetails(int month, int year);
	
	
}
