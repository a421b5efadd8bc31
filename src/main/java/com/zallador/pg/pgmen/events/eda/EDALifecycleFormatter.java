/*
 * Converts a LifeCycleEvent into an EDA message carrying the event type, gateway target name,
 * creation time, lifecycle state and description, and provides the matching SQL insert. format
 * passes each value to addDetails, which receives both the mediator event's detail list and a
 * column map. It then hands the message, plus the headers built from that map, to createMessage.
 * getSqlClause caches, on its first call, an INSERT over the same keys minus EVENT_TYPE.
 */
package com.zallador.pg.pgmen.events.eda;

import com.zallador.eda.nerv.NervException;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.LifeCycleEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EDALifecycleFormatter formats a Lifecycle event to an EDA event.
 *
 */
public class EDALifecycleFormatter extends BaseEDAEventFormatter {
	/** Name of the bean instance.
	 */
	public static final String BEAN_NAME = "EDALifecycleFormatter";
	
	/**
	 * Constructor
	 */
	protected EDALifecycleFormatter() {
		super(DestinationConfigType.EDA, EventType.Lifecycle);
	}
	
	/**
	 * Returns null, after logging, if the event is not a LifeCycleEvent or if message creation
	 * raises a NervException.
	 */
	@Override
	public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
		try {
			if (inEvent instanceof LifeCycleEvent) {
				LifeCycleEvent lce = (LifeCycleEvent) inEvent;
				
				MediatorEvent mediatorEvent = jaxbFactory.createMediatorEvent();
				List<EventDetails> eventDetails = mediatorEvent.getEventDetails();
				Map<String, Object> columns = new HashMap<String, Object>();
				
				addDetails(eventDetails, columns, "EVENT_TYPE", getEventType().toString());
				addDetails(eventDetails, columns, "TARGET_NAME", PolicyGateway.getInstance().getTargetName());
				
				// Falls back to the current time when the event has no timestamp; the value is in
				// epoch milliseconds, so 1500 becomes the detail "1500".
				long ts = (lce.getTimestamp() == null)? System.currentTimeMillis() : lce.getTimestamp().getTimeInMillis();
				addDetails(eventDetails, columns, "EVENT_CREATE_TS", String.valueOf(ts));
				// Replaces the map's EVENT_CREATE_TS entry with a java.sql.Timestamp of the same
				// instant; it must follow the addDetails call to be the value kept.
				columns.put("EVENT_CREATE_TS", new Timestamp(ts));
				
				addDetails(eventDetails, columns, "EVENT_STATUS", lce.getLifeCycleState().toString());
				addDetails(eventDetails, columns, "EVENT_DESC", lce.getDescription());
				
				return createMessage(mediatorEvent, getHeaders(columns), inCfg);
			}
			else {
				LOG_RES.logger().error("0205.0715", new Object[] {LifeCycleEvent.class.getName(), inEvent});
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
		// Built once and cached, so the table name is read only on the first call; the four
		// columns each pair with a :? placeholder of the same name.
		if (sqlClause == null) {
			sqlClause = new StringBuilder().append("INSERT INTO ").append(getTableName()).append(" (")
				.append("TARGET_NAME").append(", ").append("EVENT_CREATE_TS").append(", ").append("EVENT_STATUS").append(", ")
				.append("EVENT_DESC").append(") VALUES (:?").append("TARGET_NAME").append(", :?").append("EVENT_CREATE_TS").append(", :?").append("EVENT_STATUS").append(", ")
				.append(":?").append("EVENT_DESC").append(") ").toString();
		}
		return sqlClause;
	}
}
