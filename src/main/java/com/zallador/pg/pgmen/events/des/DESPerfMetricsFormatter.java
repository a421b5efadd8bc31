/*
 * Turns a performance-data event into a DESEvent that carries a PerformanceMetrics record built
 * from the event's Accumulator. format checks the input type and passes matching events to
 * makeEvent. makeEvent reads counts, availability, liveness and response times from the
 * accumulator. It reports either fault-inclusive or success-only timings, depending on the
 * MetricsFormatter bean. Wrong input types are logged and produce null. Builder failures are
 * logged and rethrown as PgMenException.
 */
package com.zallador.pg.pgmen.events.des;

import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.IEventFormatter;
import com.zallador.pg.pgmen.events.MetricInfoFormatter;
import com.zallador.pg.pgmen.events.PGTransactionEvent;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.util.Date;

/**
 * Prepare metrics events for Digital Event Services.
 */
public class DESPerfMetricsFormatter extends DESBaseFormatter implements IEventFormatter {

    public static final String BEAN_NAME = "DESPerfMetricsFormatter";

    private boolean includeCollectionKey = false;


    protected DESPerfMetricsFormatter() {
        super(DestinationConfigType.DES, EventType.PerformanceData);
    }


    /**
     * Returns a serializable event ie. an instance of DESEvent.
     *
     * @param inEvent  the PG event for DES formatting
     * @param inCfg    the DES destination configuration
     * @return the serializable <code>DESEvent</code>
     */
    @Override
    public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException {

        DESEvent esEvent = null;
        if (inEvent instanceof PerfDataEvent) {
            esEvent = makeEvent((PerfDataEvent)inEvent);
        }
        else {
            // The mismatch is logged and null is returned, so nothing is built for
            // non-PerfDataEvent input.
            LOG_RES.logger().error("0205.0735", new Object[] {PGTransactionEvent.class.getName(), inEvent});
        }
        return esEvent;
    }


    private DESEvent makeEvent(PerfDataEvent perfEvent) {

        // The MetricsFormatter bean is fetched on every call. Its includeFaults flag picks the
        // timing figures and is also sent as a field.
        MetricInfoFormatter metricsFormatter = ((MetricInfoFormatter)BeanConfigUtil.getInstance().getBean("MetricsFormatter"));

        DESEvent desEvent = new DESEvent(EventType.PerformanceData, getTypeName());
        long ts = (perfEvent.getTimestamp() == null) ? System.currentTimeMillis() : perfEvent.getTimestamp().getTimeInMillis();
        // Boolean.toString yields "true" or "false", which is sent as the includeFaults text
        // field.
        String includeStr = Boolean.toString(metricsFormatter.isIncludeFaults());

        // Every metric below comes from this accumulator, and its time interval supplies the start
        // and stop fields.
        Accumulator acc = perfEvent.getAccumulator();
        float avail = acc.getAvailability();
        int fail = acc.getFailureCount();
        int success = acc.getSuccessCount();
        boolean apiUpNow = acc.isApiUpNow();

        // The accumulator's current up state is encoded as "Y" or "N" for the lively field.
        String upStr = (apiUpNow) ? "Y" : "N";

        // With faults included, max, min and average cover all invocations; otherwise only
        // successful invocations count.
        float max = metricsFormatter.isIncludeFaults() ? acc.getSlowestInvoke() : acc.getSlowestGoodInvoke();
        float min = metricsFormatter.isIncludeFaults() ? acc.getFastestInvoke() : acc.getFastestGoodInvoke();
        float avg = metricsFormatter.isIncludeFaults() ? acc.getCombinedAverage() : acc.getAverageSuccess();

        try {
            EventBuilder orderBuilder =
                getEventType("des.apigateway.runtime.metrics.PerformanceMetrics").createEventBuilder();

            // totalCount is success plus fail, so 8 successes and 2 faults give 10. Max and min
            // are cast to int, which truncates them (12.9 becomes 12), while the average stays a
            // float.
            com.zallador.events.Event perfDESEvent = orderBuilder.setValue("api", getAPIEvent(perfEvent))
                .setValue("operationName", formatValueForField(perfEvent.getOperationName()))
                .setValue("lively", formatValueForField(upStr))
                .setValue("includeFaults", formatValueForField(includeStr))
                .setValue("intervalStart", getTimeStampAsString(perfEvent.getAccumulator().getTimeInterval().getStart()))
                .setValue("intervalStop", getTimeStampAsString(perfEvent.getAccumulator().getTimeInterval().getStop()))
                .setValue("creationDate", new Date(ts))
                .setValue("availability", avail)
                .setValue("faultCount", fail)
                .setValue("successCount", success)
                .setValue("totalCount", success+fail)
                .setValue("maxResponseTime",(int)max)
                .setValue("minResponseTime",(int)min)
                .setValue("avgResponseTime", avg)
                .build();

            // The built record is attached to the wrapper only after build returns, so a failed
            // build never yields a half-filled DESEvent.
            desEvent.setDESEvent(perfDESEvent);

            return desEvent;
        }
        catch(EventException eventException) {

            // The builder failure is logged with its cause and then rethrown as an unchecked
            // PgMenException, since makeEvent declares no throws clause.
            LOG_RES.logger().error("0205.0738", new Object[]{eventException.getMessage()}, eventException);

            throw new PgMenException(getBundleName(), "0205.0738",
                    new Object[]{eventException.getMessage()}, eventException, CLASS_LOADER);
        }
    }


    /**
     * Get whether or not to include transaction listing for this collection period.
     *
     * @return true if the transactions in collection key should be included into the event, false otherwise.
     */
    public boolean isIncludeCollectionKey() {
        return includeCollectionKey;
    }


    /**
     * Set whether or not to include transaction listing for this collection period.
     *
     * @param includeCollectionKey  true if the transactions in collection key should be included into the event,
     *  false otherwise.
     */
    public void setIncludeCollectionKey(boolean includeCollectionKey) {
        this.includeCollectionKey = includeCollectionKey;
    }
}
