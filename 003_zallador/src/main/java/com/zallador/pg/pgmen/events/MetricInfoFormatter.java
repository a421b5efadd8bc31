/*
 * Maps a performance data event onto a PerformanceMetrics record for the gateway destination. It
 * copies the API identity, availability, success and fault counts, interval bounds, operation,
 * session and source gateway details. Response-time aggregates are chosen by the include-faults
 * flag: when true they come from the combined figures, otherwise from successful calls only, and
 * they are zero when there is nothing to report. The aggregates are staged in instance fields
 * before being copied, so each format call overwrites the values left by the one before it.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.api.model.event.PerformanceMetrics;
import com.zallador.apigateway.api.model.microgateway.GatewayDetails;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * Implementation of <code>IEventFormatter</code> for the gateway destination.
 * 
 * The output of this formatter is a <code>PerformanceMetrics</code> object.
 * 
 */
public class MetricInfoFormatter extends BaseEventFormatter implements IEventFormatter {

	/** The name by which this Spring bean is known. */
	public static final String METRICS_FORMATTER_BEAN_NAME = "MetricsFormatter";

	/**
	 * Off by default, so response times come from successful calls only unless this is set to
	 * true.
	 */
	protected boolean _includeFaults = false;
	protected long _avgResponseTime = 0;
	protected long _minResponseTime = 0;
	protected long _maxResponseTime = 0;

	/**
	 * constructor
	 * 
	 */
	public MetricInfoFormatter() {
		super(DestinationConfigType.GATEWAY, EventType.PerformanceData);
	}

	/**
	 * Maps a <code>PerfDataEvent</code> to a <code>PerformanceMetrics</code> record.
	 */
	@Override
	public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException {

		PerformanceMetrics event = new PerformanceMetrics();

		if (inEvent instanceof PerfDataEvent) {
			final PerfDataEvent pdEvt = (PerfDataEvent) inEvent;
			event.setApiName(pdEvt.getApiName());
			event.setApiId(pdEvt.getApiId());
			event.setApiVersion(pdEvt.getApiVersion());
			event.setAvailability(String.valueOf(pdEvt.getAccumulator().getAvailability()));

			Accumulator acc = pdEvt.getAccumulator();
			event.setSuccessCount(acc.getSuccessCount());
			event.setFaultCount(acc.getFailureCount());
			// The total is the sum of both counts, narrowed to int; for example, 7 successes and 3
			// faults give 10.
			int totalCount = (int) (event.getSuccessCount() + event.getFaultCount());
			event.setTotalCount(totalCount);

			// no response time aggregates when nothing to report
			boolean noAggs = nothingToReport(isIncludeFaults(), totalCount, event.getSuccessCount());

			// For example, 0 successes and 5 faults with faults excluded give a total of 5 but no
			// good calls, so all three times are zero; with faults included, the same counts
			// produce combined aggregates.
			if (noAggs) {
				this.setResponseAggregatesNone();
			} else {
				if (isIncludeFaults()) {
					this.setResponseAggregatesWithFailures(acc);
				} else {
					this.setResponseAggregatesNoFailures(acc);
				}
			}
			event.setMaxResponseTime(_maxResponseTime);
			event.setMinResponseTime(_minResponseTime);
			event.setAvgResponseTime(_avgResponseTime);

            // When the event has no timestamp, the current time stands in as the creation date.
            long ts = pdEvt.getTimestamp() == null ? System.currentTimeMillis() : pdEvt.getTimestamp().getTimeInMillis();
            event.setCreationDate(ts);
            event.setOperationName(pdEvt.getOperationName());
            event.setSessionId(pdEvt.getSessionId());
            
            event.setIntervalStart(pdEvt.getAccumulator().getTimeInterval().getStart());
            event.setIntervalStop(pdEvt.getAccumulator().getTimeInterval().getStop());
            event.setEventType(pdEvt.getEventType().toString());
            
            // When no GatewayDetails instance exists, both source gateway fields are set to null
            // instead of failing.
            event.setSourceGateway(
					GatewayDetails.getInstance() != null ? GatewayDetails.getInstance().getSourceGateway() : null);
			event.setSourceGatewayDetails(GatewayDetails.getInstance() != null ? GatewayDetails.getInstance().getSourceGatewayDetails() : null);


		} else {
			// Any other event type is rejected. The formatter's class name and the event's class
			// name are both logged and then raised as the message parameters.
			final Object[] params = { this.getClass().getName(), inEvent.getClass().getName() };
			LOG_RES.logger().error("0205.0017", params);
			throw new PgMenException(getBundleName(), "0205.0017", params, CLASS_LOADER);

		}

		return event;
	}

	public boolean isIncludeFaults() {
		return _includeFaults;
	}

	public void setIncludeFaults(boolean includeFaults) {
		_includeFaults = includeFaults;
	}

	private boolean nothingToReport(boolean inIncludeFaults, int inTotalCalls, long inGoodCalls) {
		// With faults included, the report is empty only when there were no calls at all. With
		// faults excluded, it is empty whenever no call succeeded, whatever the fault count.
		return (inIncludeFaults && inTotalCalls == 0) || (!inIncludeFaults && inGoodCalls == 0);
	}

	/**
	 * Used when nothing to report!
	 */
	private void setResponseAggregatesNone() {
		this._avgResponseTime = 0;
		this._minResponseTime = 0;
		this._maxResponseTime = 0;
	}

	private void setResponseAggregatesWithFailures(Accumulator inAccum) {
		// The combined average is truncated to a whole number by the cast to long, for example
		// 12.9 becomes 12.
		this._avgResponseTime = (long) inAccum.getCombinedAverage();
		this._minResponseTime = inAccum.getFastestInvoke();
		this._maxResponseTime = inAccum.getSlowestInvoke();
	}

	private void setResponseAggregatesNoFailures(Accumulator inAccum) {
		// Only successful invocations feed these values, so slow or fast failures do not affect
		// them.
		this._avgResponseTime = (long) inAccum.getAverageSuccess();
		this._minResponseTime = inAccum.getFastestGoodInvoke();
		this._maxResponseTime = inAccum.getSlowestGoodInvoke();
	}

}
