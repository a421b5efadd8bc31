/*
 * Turns a performance-data event, which carries an Accumulator of invocation statistics for one
 * time interval, into a mediator event for an EDA destination. format picks success-only or
 * fault-inclusive response times according to the includeFaults setting. It passes every value
 * into the detail list and the column map, then hands both to createMessage. trueFormat and
 * falseFormat decide how the two yes/no values are written, and getSqlClause supplies the matching
 * cached INSERT.
 */
package com.zallador.pg.pgmen.events.eda;

import com.zallador.eda.nerv.NervException;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EDAPerfMetricsFormatter extends BaseEDAEventFormatter {

	/**
	 * Text written for true flags (INCLUDE_FAULTS, LIVELY). falseFormat is used for false, and
	 * both can be changed through their setters.
	 */
	private String trueFormat = "Y";
	private String falseFormat = "N";
	
	public static final String BEAN_NAME = "EDAPerfMetricsFormatter";
	
	protected EDAPerfMetricsFormatter() {
		super(DestinationConfigType.EDA, EventType.PerformanceData);
	}
	
	public void setTrueFormat(String format) {
		this.trueFormat = format;
	}
	
	public String getTrueFormat() {
		return trueFormat;
	}
	
	public void setFalseFormat(String format) {
		this.falseFormat = format;
	}
	
	public String getFalseFormat() {
		return falseFormat;
	}
	
	/**
	 * Returns null after logging when the event is not a PerfDataEvent or when a NervException
	 * occurs.
	 */
	public Serializable format(DCEvent inEvent,
			DestinationConfig inCfg) throws PgMenException {
		// try to narrow it down to a PerfDataEvent
		try {
			if (inEvent instanceof PerfDataEvent) {
				PerfDataEvent perfData = (PerfDataEvent)inEvent;
				Accumulator acc = perfData.getAccumulator();
				MediatorEvent mediatorEvent = jaxbFactory.createMediatorEvent();
				float avrg;
				long slow, fast;
				// With faults included, the average, slowest and fastest times come from all
				// invocations; otherwise only successful ones count. These three values feed
				// MAX_RESP, MIN_RESP and AVG_RESP.
				if (_includeFaults) {
					avrg = acc.getCombinedAverage();
					slow = acc.getSlowestInvoke();
					fast = acc.getFastestInvoke();
				} else {
					avrg = acc.getAverageSuccess();
					slow = acc.getSlowestGoodInvoke();
					fast = acc.getFastestGoodInvoke();
				}
				
				Map<String,Object> columns = new HashMap<String,Object>();
				addDetails(mediatorEvent.getEventDetails(), columns, "EVENT_TYPE", getEventType().toString());
				addDetails(mediatorEvent.getEventDetails(), columns, "SERVICE_NAME", perfData.getServiceDisplayName());
				addDetails(mediatorEvent.getEventDetails(), columns, "SERVICE_VERSION", perfData.getServiceVersion());
				addDetails(mediatorEvent.getEventDetails(), columns, "OPERATION_NAME", "");
				addDetails(mediatorEvent.getEventDetails(), columns, "NATIVE_ENDPOINT", ""); 
				addDetails(mediatorEvent.getEventDetails(), columns, "BINDING_NAME", "");
				addDetails(mediatorEvent.getEventDetails(), columns, "TARGET_NAME", PolicyGateway.getInstance().getTargetName());
				long ts = (perfData.getTimestamp()==null?System.currentTimeMillis():perfData.getTimestamp().getTimeInMillis());	
				addDetails(mediatorEvent.getEventDetails(), columns, "EVENT_CREATE_TS",String.valueOf(ts));
				// Placed after addDetails so the Timestamp is what the column map holds for this
				// key. A missing event timestamp falls back to the current time.
				columns.put("EVENT_CREATE_TS",new Timestamp(ts));		
				addDetails(mediatorEvent.getEventDetails(), columns, "EVENT_SOURCE", perfData.getEventSource());

				String includeStr = (_includeFaults ? getTrueFormat():getFalseFormat());
				addDetails(mediatorEvent.getEventDetails(), columns, "INCLUDE_FAULTS", includeStr);
				// The detail gets a text form of each interval bound, while the column map gets a
				// Timestamp of the same milliseconds.
				addDetails(mediatorEvent.getEventDetails(), columns, "INTERVAL_START", toSchemaTimestamp(acc.getTimeInterval().getStart()));
				columns.put("INTERVAL_START", new Timestamp(acc.getTimeInterval().getStart()));
				addDetails(mediatorEvent.getEventDetails(), columns, "INTERVAL_STOP", toSchemaTimestamp(acc.getTimeInterval().getStop()));
				columns.put("INTERVAL_STOP", new Timestamp(acc.getTimeInterval().getStop()));
				addDetails(mediatorEvent.getEventDetails(), columns, "AVAIL", String.valueOf(acc.getAvailability()));
				columns.put("AVAIL", acc.getAvailability());
				String lively = (acc.isServiceUpNow() ? getTrueFormat():getFalseFormat());
				addDetails(mediatorEvent.getEventDetails(), columns, "LIVELY", lively);
				addDetails(mediatorEvent.getEventDetails(), columns, "FAULT_COUNT", String.valueOf(acc.getFailureCount()));
				columns.put("FAULT_COUNT", acc.getFailureCount());
				addDetails(mediatorEvent.getEventDetails(), columns, "SUCCESS_COUNT", String.valueOf(acc.getSuccessCount()));
				columns.put("SUCCESS_COUNT", acc.getSuccessCount());
				// Total is successes plus failures, e.g. 7 successes and 3 faults give 10.
				addDetails(mediatorEvent.getEventDetails(), columns, "TOTAL_COUNT", String.valueOf(acc.getSuccessCount() + acc.getFailureCount()));
				columns.put("TOTAL_COUNT", acc.getSuccessCount() + acc.getFailureCount());
				addDetails(mediatorEvent.getEventDetails(), columns, "MAX_RESP", String.valueOf(slow));
				columns.put("MAX_RESP", slow);
				addDetails(mediatorEvent.getEventDetails(), columns, "MIN_RESP", String.valueOf(fast));	
				columns.put("MIN_RESP", fast);	
				addDetails(mediatorEvent.getEventDetails(), columns, "AVG_RESP", String.valueOf(avrg));	
				columns.put("AVG_RESP", avrg);	
				// This service-key detail exists only in the event details and has no column in
				// the INSERT.
				addDetails(mediatorEvent.getEventDetails(), columns, "uddi:centrasite.com:management:service.key", perfData.getServiceKey());	
				return createMessage(mediatorEvent, getHeaders(columns), inCfg);
			} else {
				LOG_RES.logger().error("0205.0715", new Object[]{PerfDataEvent.class.getName(), inEvent});
			}
		} catch (NervException e) {
			LOG_RES.logger().error("0205.0716", new Object[]{inEvent.getEventType(), e.getMessage()}, e);
		}
		return null;
	}
	
	/**
	 * Reads the flag declared at the bottom of the class, which defaults to false.
	 */
	public boolean isIncludeFaults() {
		return _includeFaults;
	}

	public void setIncludeFaults(boolean includeFaults) {
		this._includeFaults = includeFaults;
	}
	
	/**
	 * Formats in the JVM's default time zone with an unpadded millisecond field, e.g. 5 ms past a
	 * second ends in ".5" and 123 ms ends in ".123". A new SimpleDateFormat per call means no
	 * instance is shared between threads.
	 */
	private String toSchemaTimestamp(long timestamp) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S");
		String formatted = dateFormat.format(new Date(timestamp));
		return formatted;
	}

	@Override
	protected String getSqlClause() {
		// Built on the first call and cached in sqlClause. EVENT_TYPE is not among its columns.
		if (sqlClause == null) {
			sqlClause =
				"INSERT INTO " + getTableName() +
					" ( SERVICE_NAME,SERVICE_VERSION,OPERATION_NAME, NATIVE_ENDPOINT, " +
					"BINDING_NAME, TARGET_NAME, EVENT_CREATE_TS, EVENT_SOURCE, INCLUDE_FAULTS, " +
					"INTERVAL_START, INTERVAL_STOP, AVAIL, LIVELY, FAULT_COUNT, SUCCESS_COUNT, " +
					"TOTAL_COUNT, MAX_RESP, MIN_RESP, AVG_RESP) VALUES " +
					"(:?SERVICE_NAME, :?SERVICE_VERSION,:?OPERATION_NAME, :?NATIVE_ENDPOINT, " +
					":?BINDING_NAME, :?TARGET_NAME, :?EVENT_CREATE_TS, :?EVENT_SOURCE, :?INCLUDE_FAULTS, " +
					":?INTERVAL_START, :?INTERVAL_STOP, :?AVAIL, :?LIVELY, :?FAULT_COUNT, :?SUCCESS_COUNT, " +
					":?TOTAL_COUNT, :?MAX_RESP, :?MIN_RESP, :?AVG_RESP)";
		}
		
		return sqlClause;
	}

	/**
	 * Defaults to false, so unless it is set, statistics cover successful invocations only and
	 * INCLUDE_FAULTS is written with falseFormat.
	 */
	private boolean _includeFaults = false;
	
}
