/*
 * Turns a performance data event into an APIPortalEvent for the API Portal destination. makeEvent
 * reads the interval bounds and counters from the event's Accumulator. It also looks up the
 * MetricsFormatter bean, whose includeFaults setting decides whether response times cover all
 * invocations or only good ones. format accepts only a PerfDataEvent and logs and returns null for
 * anything else.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MetricInfoFormatter;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.CollectionUtils;

import java.io.Serializable;

/**
 * Formats performance data events for API Portal publishing.
 */
public class APIPortalPerfMetricsFormatter extends APIPortalBaseFormatter {

	// spring bean name
	public static final String BEAN_NAME = "APIPortalPerfMetricsFormatter";
	
	private boolean includeCollectionKey;

	protected APIPortalPerfMetricsFormatter() {
		super(DestinationConfigType.APIPORTAL, EventType.PerformanceData);
		this.includeCollectionKey = false;
	}

	public Serializable format(Event inEvent, DestinationConfig inCfg)
			throws Exception {
		APIPortalEvent apiportalEvent = null;

		if (inEvent instanceof PerfDataEvent) {
			apiportalEvent = makeEvent((PerfDataEvent) inEvent);
		} else {
			LOG_RES.logger().error(
					"0205.1105",
					new Object[] { PerfDataEvent.class.getName(), inEvent });
		}
		// Null when the input was not a PerfDataEvent, so callers must cope with a null result.
		return apiportalEvent;
	}

	/*
	 * Creates an APIPortalEvent object from the specified perf data event.
	 */
	private APIPortalEvent makeEvent(PerfDataEvent perfEvent) {

		// The bean is looked up on every call rather than cached in a field, and its includeFaults
		// setting is read again for each time field below.
		MetricInfoFormatter metricsFormatter = (MetricInfoFormatter) BeanConfigUtil
				.getInstance().getBean("MetricsFormatter");

		APIPortalEvent apiportalEvent = new APIPortalEvent(
				EventType.PerformanceData, getTypeName());

		apiportalEvent.addField("eventType",
				formatValueForField(apiportalEvent.getTypeName()));
		apiportalEvent.addField("apiId", CollectionUtils.removeUddiPrefix(
				formatValueForField(perfEvent.getApiId())));
		apiportalEvent.addField("apiName",
				formatValueForField(perfEvent.getApiName()));
		apiportalEvent.addField(
				"apiVersion", formatValueForField(perfEvent.getApiVersion()));
		apiportalEvent.addField(
				"operationName",
				formatValueForField(perfEvent.getOperationName()));
		apiportalEvent.addField("targetName", 
				formatValueForField(PolicyGateway.getInstance().getTargetName()));
		
		// The flag is stored as the string "true" or "false" next to the response times it
		// governs.
		String includeStr = Boolean.toString(metricsFormatter
				.isIncludeFaults());
		apiportalEvent.addField(
				"includeFaults", formatValueForField(includeStr));

		// Both interval bounds come from the accumulator's time interval and are sent as strings
		// through getTimeStampAsString, while creationDate below is a long.
		apiportalEvent.addField(
				"intervalStart", 
				getTimeStampAsString(perfEvent.getAccumulator()
						.getTimeInterval().getStart()));
		apiportalEvent
				.addField(
						"intervalStop", 
						getTimeStampAsString(perfEvent
								.getAccumulator().getTimeInterval().getStop()));

		// A missing event timestamp falls back to the time of formatting, so creationDate is
		// always filled.
		long ts = (perfEvent.getTimestamp() == null) ? System
				.currentTimeMillis() : perfEvent.getTimestamp()
				.getTimeInMillis();
		apiportalEvent.addField("creationDate", ts);

		Accumulator acc = perfEvent.getAccumulator();

		int avail = acc.getAvailability();
		// Availability is sent as a string, while the counts that follow are sent as ints.
		apiportalEvent.addField("availability", String.valueOf(avail));

		int fail = acc.getFailureCount();
		apiportalEvent.addField("faultCount", fail);

		int success = acc.getSuccessCount();
		apiportalEvent.addField("successCount", success);

		// totalCount is the sum of the two counters, so 7 successes and 3 faults give 10.
		apiportalEvent.addField("totalCount", success + fail);

		// With includeFaults true, the slowest, fastest and average times come from all
		// invocations; otherwise they come from good invocations only.
		float max = (metricsFormatter.isIncludeFaults()) ? acc
				.getSlowestInvoke() : acc.getSlowestGoodInvoke();
		// The float-to-int cast truncates toward zero, so a slowest time of 12.9 is sent as 12,
		// and the same holds for the minimum and average times.
		apiportalEvent.addField("maxResponseTime", (int) max);

		float min = (metricsFormatter.isIncludeFaults()) ? acc
				.getFastestInvoke() : acc.getFastestGoodInvoke();
		apiportalEvent.addField("minResponseTime", (int) min);

		float avg = metricsFormatter.isIncludeFaults() ? acc
				.getCombinedAverage() : acc.getAverageSuccess();
		apiportalEvent.addField("avgResponseTime", (int) avg);

		return apiportalEvent;
	}
	
	/**
	 * Indicates if the collection key should be included.
	 */
	public boolean isIncludeCollectionKey() {
		return includeCollectionKey;
	}

	/**
	 * Sets whether or not to include the collection key.
	 */
	public void setIncludeCollectionKey(boolean includeCollectionKey) {
		this.includeCollectionKey = includeCollectionKey;
	}

}
