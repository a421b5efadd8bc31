/*
 * Turns a license data event into a LicenseMetricsInfo record for the global transaction limits
 * destination. It copies the API name, id and version, sums the accumulator's counts, and stamps
 * the running month and a creation time. Any other event type is logged and rejected with a
 * PgMenException.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.cloud.model.metering.LicenseMetricsInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

public class GlobalTransactionInfoFormatter extends BaseEventFormatter implements IEventFormatter {

	public static final String GLOBAL_TRANSACTION_FORMATTER_BEAN_NAME = "GlobalTransactionInfoFormatter";

	public GlobalTransactionInfoFormatter() {
		// The base class receives GLOBAL_TRANSACTION_LIMITS and LicenseData, pairing this
		// formatter with that destination type and event type.
		super(DestinationConfigType.GLOBAL_TRANSACTION_LIMITS, EventType.LicenseData);
	}

	public Serializable format(Event inEvent, DestinationConfig inCfg)
			throws PgMenException {
		LicenseMetricsInfo event = new LicenseMetricsInfo();
		
		if(inEvent instanceof LicenseDataEvent){
			LicenseDataEvent licenseEvent = (LicenseDataEvent)inEvent;
			// Uses the JVM default time zone; Calendar.MONTH is zero-based, so a month value of 0
			// is written as "1-" followed by the year, using a dash separator.
			Calendar localCalendar = Calendar.getInstance(TimeZone.getDefault());
			//set apiName, apiId, apiVersion
			event.setApiName(licenseEvent.getApiName());
			event.setApiId(licenseEvent.getApiId());
			event.setApiVersion(licenseEvent.getApiVersion());
			//set totalCount
			Accumulator acc = licenseEvent.getAccumulator();
			// The total counts successes and failures alike, so 7 successes and 3 failures give
			// 10.
			int totalCount = acc.getSuccessCount() + acc.getFailureCount();
			event.setTotalCount(totalCount);
			//get the month and year from local calendar.
			event.setMonthAndYear(localCalendar.get(Calendar.MONTH)+1+"-"+localCalendar.get(Calendar.YEAR));//Running month
			
			// An event without a timestamp is stamped with the time of formatting.
			long ts = (licenseEvent.getTimestamp() == null) ? System.currentTimeMillis() : licenseEvent.getTimestamp().getTimeInMillis();
			event.setCreationDate(ts);
		} else {
			Object params[] = { this.getClass().getName(), inEvent.getClass().getName() };
			LOG_RES.logger().error("0005.0053", params);
			throw new PgMenException(getBundleName(), "0005.0053", params, CLASS_LOADER);
		}
		return event;
	}
	
}
