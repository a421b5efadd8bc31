/*
 * Turns a PerfDataEvent into an APIPortalEvent of interval statistics: availability, counts and
 * response times taken from the event's Accumulator. On each call, makeEvent looks up the
 * MetricsFormatter bean through ConfigUtil. Its isIncludeFaults flag decides whether the max, min
 * and average times count faulty invocations or only successful ones. Input of any other event
 * type is logged and gives null.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MetricInfoFormatter;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;

import java.io.Serializable;

/**
 * Formatter for <code>PerfDataEvent</code> for API Portal.
 */
public class APIPortalPerfMetricsFormatter extends APIPortalBaseFormatter {
	public static final String BEAN_NAME = "APIPortalPerfMetricsFormatter";
	private boolean includeCollectionKey = false;

	protected APIPortalPerfMetricsFormatter() {
		super(DestinationConfigType.APIPORTAL, EventType.PerformanceData);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
		APIPortalEvent apiportalEvent = null;
		if (inEvent instanceof PerfDataEvent) {
			apiportalEvent = makeEvent((PerfDataEvent) inEvent);
		} else {
			LOG_RES.logger().error("0205.1105", new Object[] {PerfDataEvent.class.getName(), inEvent});
		}
		return apiportalEvent;		
	}
	
	/**
	 * Make <code>APIPortalEvent</code> for the specified <code>PerfDataEvent</code>.
	 * 
	 * @param perfEvent performance metrics event
	 * @return <code>APIPortalEvent</code> instance
	 */
	private APIPortalEvent makeEvent(PerfDataEvent perfEvent) {
		// The bean is fetched on every makeEvent call, so a change to its include-faults setting
		// applies to the next event.
		MetricInfoFormatter metricsFormatter = 
			(MetricInfoFormatter) ConfigUtil.getInstance().getBean("MetricsFormatter");
		APIPortalEvent apiportalEvent = new APIPortalEvent(EventType.PerformanceData, getTypeName());
		apiportalEvent.addField("eventType", formatValueForField(apiportalEvent.getTypeName()));
		apiportalEvent.addField("apiId", CollectionUtils.removeUddiPrefix(formatValueForField(perfEvent.getServiceName())));
		apiportalEvent.addField("apiName", formatValueForField(perfEvent.getServiceDisplayName()));
		apiportalEvent.addField("apiVersion", formatValueForField(perfEvent.getServiceVersion()));
		apiportalEvent.addField("operationName", formatValueForField(perfEvent.getOperationName()));
		apiportalEvent.addField("targetName", formatValueForField(PolicyGateway.getInstance().getTargetName()));
		// The flag is sent as the string "true" or "false", so the receiver can tell which kind of
		// response-time figures follow.
		String includeStr = java.lang.Boolean.toString(metricsFormatter.isIncludeFaults());
		apiportalEvent.addField("includeFaults", formatValueForField(includeStr));
		// The accumulator and its time interval are dereferenced without null checks, so a
		// PerfDataEvent must carry both.
		apiportalEvent.addField("intervalStart", 
			getTimeStampAsString(perfEvent.getAccumulator().getTimeInterval().getStart()));
		apiportalEvent.addField("intervalStop", 
			getTimeStampAsString(perfEvent.getAccumulator().getTimeInterval().getStop()));
		long ts = perfEvent.getTimestamp() == null ? System.currentTimeMillis() : perfEvent.getTimestamp().getTimeInMillis();
		apiportalEvent.addField("creationDate", ts);
		Accumulator acc = perfEvent.getAccumulator();
		// availability
		float avail = acc.getAvailability();
		// Availability is sent as text made by string concatenation. For example, 99.5f becomes
		// "99.5".
		apiportalEvent.addField("availability", avail+"");
		// fault count
		int fail = acc.getFailureCount();
		// Counts are added as int values, while availability is added as text.
		apiportalEvent.addField("faultCount", fail);
		// success count
		int success = acc.getSuccessCount();
		apiportalEvent.addField("successCount", success);
		// total count
		apiportalEvent.addField("totalCount", success + fail);
		// max response time
		float max = metricsFormatter.isIncludeFaults() ? 
				acc.getSlowestInvoke() : acc.getSlowestGoodInvoke();
		// The cast truncates toward zero, so a slowest time of 12.9 is sent as 12. The same
		// applies to min and avg below.
		apiportalEvent.addField("maxResponseTime", (int)max);
		// min response time
		float min = metricsFormatter.isIncludeFaults() ? 
				acc.getFastestInvoke() : acc.getFastestGoodInvoke();
		apiportalEvent.addField("minResponseTime", (int)min);
		// avg response time
		float avg = metricsFormatter.isIncludeFaults() ? 
				acc.getCombinedAverage() : acc.getAverageSuccess();
		// With faults included, the combined average is used. Otherwise, only the average of
		// successful invocations is used.
		apiportalEvent.addField("avgResponseTime", (int)avg);
		return apiportalEvent;
	}
	
	public boolean isIncludeCollectionKey() {
		return includeCollectionKey;
	}

	public void setIncludeCollectionKey(boolean includeCollectionKey) {
		this.includeCollectionKey = includeCollectionKey;
	}
}
