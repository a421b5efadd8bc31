/*
 * Builds a performance-metrics row for the JDBC destination from a PerfDataEvent and its
 * Accumulator. format passes PerfDataEvent instances to makeEvent, and for any other event it logs
 * an error and returns null. makeEvent first fetches two beans from ConfigUtil: the registered
 * JdbcPerfMetricsFormatter, which supplies the true and false flag strings, and the
 * MetricsFormatter, whose include-faults setting picks which response-time figures are reported.
 * It then adds the descriptive columns, the collection interval, availability, liveness, counts,
 * and the maximum, minimum and average response times.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MetricInfoFormatter;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.ConfigUtil;

import java.io.Serializable;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Helper class to format PerfDataEvent data into a JdbcEvent row.
 * 
 */
public class JdbcPerfMetricsFormatter extends JdbcBaseFormatter {
	
    /**
     * Bean name to use to retrieve this component from the bean factory.
     */
    public static final String BEAN_NAME = "JdbcPerfMetricsFormatter";

    /**
     * Starts false and changes only through setIncludeCollectionKey.
     */
    private boolean includeCollectionKey = false;
    
    /**
     * Protected constructor for the JDBC destination and performance data events.
     */
    protected JdbcPerfMetricsFormatter() {
        super(DestinationConfigType.JDBC,
              EventType.PerformanceData);
    }

    @Override
    public Serializable format(DCEvent inEvent, DestinationConfig inCfg)
    throws PgMenException {
    	
    	JdbcEvent jdbcEvent= null;
    	PerfDataEvent perfEvent = null; 
        // Events of another type are logged with the expected class name and the event, and null
        // is returned instead of a PgMenException.
        if (inEvent instanceof PerfDataEvent) {
        	perfEvent = (PerfDataEvent)inEvent; 
            jdbcEvent = makeEvent(perfEvent);
        } else {
            LOG_RES.logger().error("0205.0613", new Object[]{PerfDataEvent.class.getName(), inEvent});
        }
        return jdbcEvent;
    }

    private JdbcEvent makeEvent(PerfDataEvent perfEvent) {
        // The flag strings come from the bean registered under BEAN_NAME, looked up on every call,
        // rather than from this instance. That bean's true and false formats therefore decide the
        // INCLUDE_FAULTS and LIVELY values.
        JdbcPerfMetricsFormatter jdbcFormatter = 
            (JdbcPerfMetricsFormatter) ConfigUtil.getInstance().getBean(JdbcPerfMetricsFormatter.BEAN_NAME);
        MetricInfoFormatter metricsFormatter = 
                (MetricInfoFormatter) ConfigUtil.getInstance().getBean("MetricsFormatter");
    	
    	JdbcEvent jdbcEvent = new JdbcEvent(EventType.PerformanceData, tableName);
    	
    	jdbcEvent.addField(new JdbcEvent.Field("SERVICE_NAME", 
                formatValueForColumn(perfEvent.getServiceDisplayName(), 256), Types.VARCHAR));
    	jdbcEvent.addField(new JdbcEvent.Field("SERVICE_VERSION",
                formatValueForColumn(perfEvent.getServiceVersion(), 256), Types.VARCHAR));
    	jdbcEvent.addField(new JdbcEvent.Field("OPERATION_NAME",
                formatValueForColumn(perfEvent.getOperationName(), 256), Types.VARCHAR));
    	jdbcEvent.addField(new JdbcEvent.Field("NATIVE_ENDPOINT",
                formatValueForColumn(perfEvent.getTargetEPR(), 4000), Types.VARCHAR));
        jdbcEvent.addField(new JdbcEvent.Field("BINDING_NAME", 
                formatValueForColumn("", 256), Types.VARCHAR)); // BINDING_NAME
        jdbcEvent.addField(new JdbcEvent.Field("TARGET_NAME",
                formatValueForColumn(PolicyGateway.getInstance().getTargetName(), 64), Types.VARCHAR));
        long ts = (perfEvent.getTimestamp() == null) ? 
                System.currentTimeMillis() : perfEvent.getTimestamp().getTimeInMillis();
        jdbcEvent.addField(new JdbcEvent.Field("EVENT_CREATE_TS",
                new Timestamp(ts), Types.TIMESTAMP));
        jdbcEvent.addField(new JdbcEvent.Field("EVENT_SOURCE",
        		formatValueForColumn(perfEvent.getEventSource(), 80), Types.VARCHAR));
        // INCLUDE_FAULTS records the same include-faults setting that later chooses between
        // all-invocation and success-only figures for MAX_RESP, MIN_RESP and AVG_RESP, so a reader
        // of the row can tell which kind they are.
        String includeStr = metricsFormatter.isIncludeFaults() ? 
                 jdbcFormatter.getTrueFormat() : jdbcFormatter.getFalseFormat();
        jdbcEvent.addField(new JdbcEvent.Field("INCLUDE_FAULTS",
                 formatValueForColumn(includeStr, 1), Types.CHAR));
        // Timestamp(long) takes epoch milliseconds, so the interval start and stop values are used
        // as such.
        jdbcEvent.addField(new JdbcEvent.Field("INTERVAL_START",
                new Timestamp(perfEvent.getAccumulator().getTimeInterval().getStart()), Types.TIMESTAMP));
        jdbcEvent.addField(new JdbcEvent.Field("INTERVAL_STOP",
                new Timestamp(perfEvent.getAccumulator().getTimeInterval().getStop()), Types.TIMESTAMP));

        Accumulator acc = perfEvent.getAccumulator();
        //
        // AVAIL, LIVELY, FAULT_COUNT, SUCCESS_COUNT, TOTAL_COUNT, MAX_RESP, MIN_RESP, AVG_RESP
        //
        float avail = acc.getAvailability();
        jdbcEvent.addField(new JdbcEvent.Field("AVAIL", avail, Types.INTEGER));

        // LIVELY reflects whether the accumulator reports the service as up right now, mapped to
        // the true or false format string.
        boolean isUp = acc.isServiceUpNow();
        String  upStr = isUp ? jdbcFormatter.getTrueFormat() : jdbcFormatter.getFalseFormat();
        jdbcEvent.addField(new JdbcEvent.Field("LIVELY", formatValueForColumn(upStr, 1), Types.CHAR));                
        
        int fail = acc.getFailureCount();
        jdbcEvent.addField(new JdbcEvent.Field("FAULT_COUNT", fail, Types.INTEGER));

        int success = acc.getSuccessCount();
        jdbcEvent.addField(new JdbcEvent.Field("SUCCESS_COUNT", success, Types.INTEGER));
        
        // TOTAL_COUNT is derived rather than read: 93 successes and 7 failures store 100.
        jdbcEvent.addField(new JdbcEvent.Field("TOTAL_COUNT", success + fail, Types.INTEGER));             
        
        //
        // add the maximum response time
        //
        float max;
        // With faults included, the slowest of all invocations is used; otherwise only the slowest
        // successful one is.
        if (metricsFormatter.isIncludeFaults()) {
            max = acc.getSlowestInvoke();
        }
        else {
            max = acc.getSlowestGoodInvoke();
        }
        // The int cast drops the fraction toward zero, so a slowest time of 12.9 is stored as 12.
        // MIN_RESP and AVG_RESP are cast the same way.
        jdbcEvent.addField(new JdbcEvent.Field("MAX_RESP", (int)max, Types.INTEGER));
        
        //
        // add the minimum response time
        //
        float min;
        // The same include-faults choice applies to the fastest time: all invocations, or
        // successful ones only.
        if (metricsFormatter.isIncludeFaults()) {
            min = acc.getFastestInvoke();
        }
        else {
            min = acc.getFastestGoodInvoke();
        }
        jdbcEvent.addField(new JdbcEvent.Field("MIN_RESP", (int)min, Types.INTEGER));

        //
        // add the average response time
        //
        float avg;
        // Uses the average over all invocations when faults are included, otherwise the average of
        // successes only.
        if (metricsFormatter.isIncludeFaults()) {
            avg = acc.getCombinedAverage();
        }
        else {
            avg = acc.getAverageSuccess();
        }
        jdbcEvent.addField(new JdbcEvent.Field("AVG_RESP", (int)avg, Types.INTEGER));

        return jdbcEvent;
    }

	public boolean isIncludeCollectionKey() {
		return includeCollectionKey;
	}

	public void setIncludeCollectionKey(boolean includeCollectionKey) {
		this.includeCollectionKey = includeCollectionKey;
	}
}
