/*
 * Turns a policy-violation event into a mediator event for an EDA destination. format checks the
 * event's type, then passes each field both into the event's detail list and into a column map. It
 * hands the event, the headers built from that map and the destination config to createMessage.
 * getSqlClause supplies a cached INSERT whose :?NAME placeholders match the column keys.
 */
package com.zallador.pg.pgmen.events.eda;

import com.zallador.eda.nerv.NervException;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EDAPVFormatter extends BaseEDAEventFormatter {

	public static final String BEAN_NAME = "EDAPVFormatter";
	
	protected EDAPVFormatter() {
		super(DestinationConfigType.EDA, EventType.PolicyViolation);
	}

	/**
	 * Returns null, after logging, when the event is not a PolicyViolationEvent or when a
	 * NervException is raised while building the message, so callers must allow for a null result.
	 */
	public Serializable format(DCEvent inEvent,
			DestinationConfig inCfg) throws PgMenException {
		// try to narrow it down to a PVEvent
		try {
			if (inEvent instanceof PolicyViolationEvent) {
				PolicyViolationEvent pvEvent = (PolicyViolationEvent)inEvent;
				
				MediatorEvent mediatorEvent = jaxbFactory.createMediatorEvent();
				 List<EventDetails> eventDetails = mediatorEvent.getEventDetails();
				 // The same map is given to every addDetails call and then to getHeaders, so every
				 // key must be added before the message is created.
				 Map<String,Object> columns = new HashMap<String,Object>();
				//build up each string within this Map
				addDetails(eventDetails, columns, "EVENT_TYPE", getEventType().toString());
				addDetails(eventDetails, columns, "SESSION_ID", pvEvent.getSessionId());
				addDetails(eventDetails, columns, "SERVICE_NAME", pvEvent.getServiceName());
				addDetails(eventDetails, columns, "SERVICE_VERSION", pvEvent.getServiceVersion());
				addDetails(eventDetails, columns, "OPERATION_NAME", pvEvent.getOperationName());
				// A null target endpoint, like a null alert type below, is sent as an empty string
				// instead of null.
				String targetEPR = (pvEvent.getTargetEPR() == null ? "" : pvEvent.getTargetEPR());
				addDetails(eventDetails, columns, "NATIVE_ENDPOINT", targetEPR);
				addDetails(eventDetails, columns, "BINDING_NAME", "");
				addDetails(eventDetails, columns, "TARGET_NAME", PolicyGateway.getInstance().getTargetName());
				addDetails(eventDetails, columns, "CONSUMER_NAME", pvEvent.getConsumerName());
				addDetails(eventDetails, columns, "CONSUMER_IP", pvEvent.getConsumerIP());
				addDetails(eventDetails, columns, "CONSUMER_ID", pvEvent.getConsumerId());
				// When the event has no timestamp the current time is used. For example, 1000 ms
				// becomes the detail "1000" and a Timestamp of 1000 ms in the columns.
				long ts = (pvEvent.getTimestamp()==null?System.currentTimeMillis():pvEvent.getTimestamp().getTimeInMillis());
				addDetails(eventDetails, columns, "EVENT_CREATE_TS",String.valueOf(ts));
				// Placed after addDetails so that the java.sql.Timestamp is the value the column
				// map ends up holding for this key, replacing any entry stored under it.
				columns.put("EVENT_CREATE_TS",new Timestamp(ts));
				addDetails(eventDetails, columns, "EVENT_SOURCE", pvEvent.getEventSource());
				addDetails(eventDetails, columns, "ALERT_SOURCE", pvEvent.getAlertSource());
				String alertStr = (pvEvent.getAlertType() == null ? "" : pvEvent.getAlertType().toString());
				addDetails(eventDetails, columns, "ALERT_TYPE", alertStr);
				addDetails(eventDetails, columns, "ALERT_DESC", pvEvent.getDescription());
				addDetails(eventDetails, columns, "EVENT_USERNAME", pvEvent.getEventUsername());
					
				return createMessage(mediatorEvent, getHeaders(columns), inCfg);
			} else {
				LOG_RES.logger().error("0205.0715", new Object[]{PolicyViolationEvent.class.getName(), inEvent});
			}
		} catch (NervException e) {
			LOG_RES.logger().error("0205.0716", new Object[]{inEvent.getEventType(), e.getMessage()}, e);
		}
		return null;
	}

	@Override
	protected String getSqlClause() {
		// Built on the first call and kept in sqlClause. EVENT_TYPE is sent as a detail but has no
		// column in this statement.
		if (sqlClause == null) {
			sqlClause = 
				"INSERT INTO " + getTableName() +
					" (SESSION_ID, SERVICE_NAME, SERVICE_VERSION,OPERATION_NAME, NATIVE_ENDPOINT, " +
					"BINDING_NAME, TARGET_NAME, CONSUMER_NAME, CONSUMER_IP, CONSUMER_ID, EVENT_CREATE_TS, EVENT_SOURCE, " +
					"ALERT_SOURCE, ALERT_TYPE, ALERT_DESC, EVENT_USERNAME) VALUES " +
					"(:?SESSION_ID, :?SERVICE_NAME, :?SERVICE_VERSION, :?OPERATION_NAME, :?NATIVE_ENDPOINT, " +
					":?BINDING_NAME, :?TARGET_NAME, :?CONSUMER_NAME, :?CONSUMER_IP, :?CONSUMER_ID, :?EVENT_CREATE_TS, :?EVENT_SOURCE, " +
					":?ALERT_SOURCE, :?ALERT_TYPE, :?ALERT_DESC, :?EVENT_USERNAME)";
		}
		
		return sqlClause;
	}
}
