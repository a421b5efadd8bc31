/*
 * Turns a license data event into a LicenseMetrics record for the gateway license destination. It
 * copies the API name and id, sums the accumulator's success and failure counts, and stamps the
 * running month, a creation time and the source gateway. Other event types are logged and rejected
 * with a PgMenException.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.api.model.license.LicenseMetrics;
import com.zallador.apigateway.api.model.microgateway.GatewayDetails;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

public class LicenseInfoFormatter extends BaseEventFormatter implements IEventFormatter {

	public static final String LICENSE_FORMATTER_BEAN_NAME = "LicenseInfoFormatter";

	public LicenseInfoFormatter() {
		// The base class receives GATEWAY_LICENSE and LicenseData, pairing this formatter with
		// that destination type and event type.
		super(DestinationConfigType.GATEWAY_LICENSE, EventType.LicenseData);
	}

	public Serializable format(Event inEvent, DestinationConfig inCfg)
			throws PgMenException {
		LicenseMetrics event = new LicenseMetrics();
		
		if(inEvent instanceof LicenseDataEvent){
			LicenseDataEvent licenseEvent = (LicenseDataEvent)inEvent;
			// Calendar.MONTH is zero-based, so a month value of 0 becomes "1/" followed by the
			// year; the slash separator differs from the dash used by
			// GlobalTransactionInfoFormatter.
			Calendar localCalendar = Calendar.getInstance(TimeZone.getDefault());
			
			//set apiName, apiId
			event.setApiName(licenseEvent.getApiName());
			event.setApiId(licenseEvent.getApiId());
			
			//set totalCount
			Accumulator acc = licenseEvent.getAccumulator();
			int totalCount = acc.getSuccessCount() + acc.getFailureCount();
			event.setTotalCount(totalCount);
			
			//get the month and year from local calendar.
			event.setMonthAndYear(localCalendar.get(Calendar.MONTH)+1+"/"+localCalendar.get(Calendar.YEAR));//Running month
			
			// Falls back to the current time when the event carries no timestamp.
			long ts = (licenseEvent.getTimestamp() == null) ? System.currentTimeMillis() : licenseEvent.getTimestamp().getTimeInMillis();
			event.setCreationDate(ts);
			
			// The source gateway stays null when no GatewayDetails instance exists.
			event.setSourceGateway(GatewayDetails.getInstance() == null ? null : GatewayDetails.getInstance().getSourceGateway());
		} else {
			// Names this formatter and the unexpected event class in both the log entry and the
			// exception.
			Object params[] = { this.getClass().getName(), inEvent.getClass().getName() };
			LOG_RES.logger().error("0005.0053", params);
			throw new PgMenException(getBundleName(), "0005.0053", params, CLASS_LOADER);
		}
		return event;
	}
	
	

}
