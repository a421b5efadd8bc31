/*
 * Converts a MonitorEvent into an EDA message and supplies the SQL insert for the same data.
 * format passes service, consumer, timing and alert fields to addDetails, which receives both the
 * mediator event's detail list and a column map. It then hands the message, plus the headers built
 * from that map, to createMessage with the destination config. getSqlClause builds its INSERT
 * once, over the map's keys except EVENT_TYPE, and keeps it in the inherited sqlClause field.
 */
package com.zallador.pg.pgmen.events.eda;

import com.zallador.eda.nerv.NervException;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EDAMonitorFormatter formats a Monitor event to an EDA event.
 *
 */
public class EDAMonitorFormatter extends BaseEDAEventFormatter {
	/** Name of the bean instance.
	 */
	public static final String BEAN_NAME = "EDAMonitorFormatter";
	
	/**
	 * Constructor
	 */
	protected EDAMonitorFormatter() {
		// Registers the EDA destination type and the Monitor event type with the base formatter.
		super(DestinationConfigType.EDA, EventType.Monitor);
	}
	
	/**
	 * Returns null, after logging, if the event is not a MonitorEvent or if building the message
	 * raises a NervException.
	 */
	@Override
	public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
		try {
			if (inEvent instanceof MonitorEvent) {
				MonitorEvent monEvent = (MonitorEvent) inEvent;
				Map<String, Object> columns = new HashMap<String, Object>();
				MediatorEvent mediatorEvent = jaxbFactory.createMediatorEvent();
				List<EventDetails> eventDetails = mediatorEvent.getEventDetails();
				
				addDetails(eventDetails, columns, "EVENT_TYPE", getEventType().toString());
				addDetails(eventDetails, columns, "SESSION_ID", monEvent.getSessionId());
				addDetails(eventDetails, columns, "SERVICE_NAME", monEvent.getServiceName());
				addDetails(eventDetails, columns, "SERVICE_VERSION", monEvent.getServiceVersion());
				addDetails(eventDetails, columns, "OPERATION_NAME", monEvent.getOperationName());
				addDetails(eventDetails, columns, "NATIVE_ENDPOINT", monEvent.getTargetEPR());
				// BINDING_NAME has no source on the event and is always an empty string.
				addDetails(eventDetails, columns, "BINDING_NAME", "");
				addDetails(eventDetails, columns, "TARGET_NAME", PolicyGateway.getInstance().getTargetName());
				// Unlike the error formatter, the consumer value comes from getConsumerNames and
				// is passed through formatConsumerNames before use.
				addDetails(eventDetails, columns, "CONSUMER_NAME", formatConsumerNames(monEvent.getConsumerNames()));
				addDetails(eventDetails, columns, "CONSUMER_IP", monEvent.getConsumerIP());
				addDetails(eventDetails, columns, "CONSUMER_ID", monEvent.getConsumerId());
				
				// Uses the event's time in epoch milliseconds, or the current time if it has none;
				// a calendar at 2000 ms gives the string detail "2000".
				long ts = (monEvent.getTimestamp() == null)? System.currentTimeMillis() : monEvent.getTimestamp().getTimeInMillis();
				addDetails(eventDetails, columns, "EVENT_CREATE_TS", String.valueOf(ts));
				// Leaves a java.sql.Timestamp of the same instant under EVENT_CREATE_TS in the
				// map, while the detail list keeps the string; it must follow the addDetails call.
				columns.put("EVENT_CREATE_TS", new Timestamp(ts));
				
				addDetails(eventDetails, columns, "EVENT_SOURCE", monEvent.getEventSource());
				addDetails(eventDetails, columns, "ALERT_SOURCE", monEvent.getAlertSource());
				
				// A null alert type is sent as an empty string; otherwise its toString() form is
				// used.
				String alertStr = (monEvent.getAlertType() == null)? "" : monEvent.getAlertType().toString();
				addDetails(eventDetails, columns, "ALERT_TYPE", alertStr);
				addDetails(eventDetails, columns, "ALERT_DESC", monEvent.getDescription());
				addDetails(eventDetails, columns, "MONITOR_ATTR", monEvent.getMonitoredAttribute());
				addDetails(eventDetails, columns, "EVENT_USERNAME", monEvent.getEventUsername());
				
				return createMessage(mediatorEvent, getHeaders(columns), inCfg);
			}
			else {
				LOG_RES.logger().error("0205.0715", new Object[] {MonitorEvent.class.getName(), inEvent});
			}
		}
		catch (NervException e) {
			LOG_RES.logger().error("0205.0716", new Object[] {inEvent.getEventType(), e.getMessage()}, e);
		}
		return null;
	}
	
	/**
	 * Override getSqlClause from parent class
	 */
	@Override
	protected String getSqlClause() {
		// Built once and cached. Its 17 columns are the keys set in format except EVENT_TYPE, in
		// the same order, and each pairs with a :? placeholder of the same name.
		if (sqlClause == null) {
			sqlClause = new StringBuilder().append("INSERT INTO ").append(getTableName()).append(" (SESSION_ID, SERVICE_NAME, ")
				.append("SERVICE_VERSION").append(", ").append("OPERATION_NAME").append(", ").append("NATIVE_ENDPOINT").append(", ")
				.append("BINDING_NAME").append(", ").append("TARGET_NAME").append(", ").append("CONSUMER_NAME").append(", ")
				.append("CONSUMER_IP").append(", ").append("CONSUMER_ID").append(", ").append("EVENT_CREATE_TS").append(", ")
				.append("EVENT_SOURCE").append(", ")
				.append("ALERT_SOURCE").append(", ").append("ALERT_TYPE").append(", ").append("ALERT_DESC").append(", ")
				.append("MONITOR_ATTR").append(", ").append("EVENT_USERNAME").append(") VALUES ")
				.append("(:?SESSION_ID, :?SERVICE_NAME, :?").append("SERVICE_VERSION").append(", ")
				.append(":?").append("OPERATION_NAME").append(", :?").append("NATIVE_ENDPOINT").append(", ")
				.append(":?").append("BINDING_NAME").append(", :?").append("TARGET_NAME").append(", :?").append("CONSUMER_NAME").append(", ")
				.append(":?").append("CONSUMER_IP").append(", :?").append("CONSUMER_ID").append(", :?").append("EVENT_CREATE_TS").append(", ")
				.append(":?").append("EVENT_SOURCE").append(", ")
				.append(":?").append("ALERT_SOURCE").append(", :?").append("ALERT_TYPE").append(", :?").append("ALERT_DESC").append(", ")
				.append(":?").append("MONITOR_ATTR").append(", :?").append("EVENT_USERNAME").append(")").toString();
		}
		return sqlClause;
	}
}
