/*
 * Converts an ErrorEvent into an EDA message and supplies the SQL insert for the same data. format
 * passes each error field to addDetails, which receives both the mediator event's detail list and
 * a column map. The map is then turned into headers by getHeaders, and both go to createMessage
 * with the destination config. getSqlClause builds, on its first call, an INSERT whose columns and
 * :? placeholders name every column-map key except EVENT_TYPE, and keeps it in the inherited
 * sqlClause field.
 */
package com.zallador.pg.pgmen.events.eda;

import com.zallador.eda.nerv.NervException;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.ErrorEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EDAErrorFormatter formats an Error event to an EDA event.
 *
 */
public class EDAErrorFormatter extends BaseEDAEventFormatter {
	/** Name of the bean instance.
	 */
	public static final String BEAN_NAME = "EDAErrorFormatter";
	
	/**
	 * Constructor
	 */
	public EDAErrorFormatter() {
		// Registers the EDA destination type and the Error event type with the base formatter.
		super(DestinationConfigType.EDA, EventType.Error);
	}
	
	/**
	 * Returns the built message, or null when the event is not an ErrorEvent or when message
	 * creation raises a NervException; both cases are logged, not thrown.
	 */
	@Override
	public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
		try {
			if (inEvent instanceof ErrorEvent) {
				ErrorEvent errEvent = (ErrorEvent) inEvent;
				
				MediatorEvent mediatorEvent = jaxbFactory.createMediatorEvent();
				List<EventDetails> eventDetails = mediatorEvent.getEventDetails();
				Map<String, Object> columns = new HashMap<String, Object>();
				
				addDetails(eventDetails, columns, "EVENT_TYPE", getEventType().toString());
				addDetails(eventDetails, columns, "SESSION_ID", errEvent.getSessionId());
				addDetails(eventDetails, columns, "SERVICE_NAME", errEvent.getServiceName());
				addDetails(eventDetails, columns, "SERVICE_VERSION", errEvent.getServiceVersion());
				addDetails(eventDetails, columns, "OPERATION_NAME", errEvent.getOperationName());
				addDetails(eventDetails, columns, "NATIVE_ENDPOINT", errEvent.getTargetEPR());
				// BINDING_NAME has no source on the event and is always sent as an empty string.
				addDetails(eventDetails, columns, "BINDING_NAME", "");
				addDetails(eventDetails, columns, "TARGET_NAME", PolicyGateway.getInstance().getTargetName());
				addDetails(eventDetails, columns, "CONSUMER_NAME", errEvent.getConsumerName());
				addDetails(eventDetails, columns, "CONSUMER_IP", errEvent.getConsumerIP());
				addDetails(eventDetails, columns, "CONSUMER_ID", errEvent.getConsumerId());
				
				// Uses the event's time in epoch milliseconds, or the current time if the event
				// carries none; a calendar at 1000 ms gives the string detail "1000".
				long ts = (errEvent.getTimestamp() == null)? System.currentTimeMillis() : errEvent.getTimestamp().getTimeInMillis();
				addDetails(eventDetails, columns, "EVENT_CREATE_TS", String.valueOf(ts));
				// Puts a java.sql.Timestamp of the same instant under EVENT_CREATE_TS, while the
				// detail list keeps the string form; this put must follow the addDetails call so
				// the Timestamp is the value left in the map.
				columns.put("EVENT_CREATE_TS", new Timestamp(ts));
				
				addDetails(eventDetails, columns, "EVENT_SOURCE", errEvent.getEventSource());
				addDetails(eventDetails, columns, "EVENT_USERNAME", errEvent.getEventUsername());
				addDetails(eventDetails, columns, "ERROR_SOURCE", errEvent.getErrorSource());
				addDetails(eventDetails, columns, "ERROR_DESC", errEvent.getDescription());
				
				return createMessage(mediatorEvent, getHeaders(columns), inCfg);
			}
			else {
				LOG_RES.logger().error("0205.0715", new Object[] {ErrorEvent.class.getName(), inEvent});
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
		// Built on first use and reused afterwards, so the table name is read only on that first
		// build; the 15 columns follow the order in which format adds them.
		if (sqlClause == null) {
			sqlClause = new StringBuilder().append("INSERT INTO ").append(getTableName()).append(" (SESSION_ID, SERVICE_NAME,")
				.append("SERVICE_VERSION").append(", ")
				.append("OPERATION_NAME").append(", ").append("NATIVE_ENDPOINT").append(", ")
				.append("BINDING_NAME").append(", ").append("TARGET_NAME").append(", ").append("CONSUMER_NAME").append(", ")
				.append("CONSUMER_IP").append(", ").append("CONSUMER_ID").append(", ").append("EVENT_CREATE_TS").append(", ")
				.append("EVENT_SOURCE").append(", ")
				.append("EVENT_USERNAME").append(", ").append("ERROR_SOURCE").append(", ")
				.append("ERROR_DESC").append(") VALUES ")
				.append("(:?SESSION_ID, :?SERVICE_NAME,:?").append("SERVICE_VERSION").append(",")
				.append(":?").append("OPERATION_NAME").append(", :?").append("NATIVE_ENDPOINT").append(", ")
				.append(":?").append("BINDING_NAME").append(", :?").append("TARGET_NAME").append(", :?").append("CONSUMER_NAME").append(", ")
				.append(":?").append("CONSUMER_IP").append(", :?").append("CONSUMER_ID").append(", :?").append("EVENT_CREATE_TS").append(", ")
				.append(":?").append("EVENT_SOURCE").append(", ")
				.append(":?").append("EVENT_USERNAME").append(", :?").append("ERROR_SOURCE").append(", ")
				.append(":?").append("ERROR_DESC").append(")").toString();
		}
		return sqlClause;
	}
}
