/*
 * Turns a lifecycle event into an APIPortalEvent for the API Portal destination. format checks the
 * event's runtime type and hands a matching event to makeEvent, which fills a fixed set of fields:
 * the type name, the gateway's target name, a creation time, the lifecycle state and the
 * description. Any other event type is logged and yields null.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGLifeCycleEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * Formats lifecycle events for API Portal publishing.
 */
public class APIPortalLifecycleFormatter extends APIPortalBaseFormatter {

	// spring bean name
	public static final String BEAN_NAME = "APIPortalLifecycleFormatter";

	protected APIPortalLifecycleFormatter() {
		// Binds this formatter to the APIPORTAL destination and the Lifecycle event type.
		super(DestinationConfigType.APIPORTAL, EventType.Lifecycle);
	}

	public Serializable format(Event inEvent, DestinationConfig inCfg)
			throws Exception {
		APIPortalEvent apiportalEvent = null;

		if (inEvent instanceof PGLifeCycleEvent) {
			apiportalEvent = makeEvent((PGLifeCycleEvent) inEvent);
		} else {
			LOG_RES.logger().error(
					"0205.1105",
					new Object[] { PGLifeCycleEvent.class.getName(), inEvent });
		}
		// Null when the input was not a PGLifeCycleEvent, so callers must cope with a null result.
		return apiportalEvent;
	}

	/*
	 * Creates an APIPortalEvent object from the specified lifecycle event.
	 */
	private APIPortalEvent makeEvent(PGLifeCycleEvent lcEvent) {
		APIPortalEvent apiportalEvent = new APIPortalEvent(
				EventType.Lifecycle, getTypeName());

		apiportalEvent.addField("eventType",
				formatValueForField(apiportalEvent.getTypeName()));
		apiportalEvent.addField("targetName", 
				formatValueForField(PolicyGateway.getInstance().getTargetName()));

		// A missing event timestamp falls back to the time of formatting, so creationDate is
		// always filled.
		long ts = (lcEvent.getTimestamp() == null) ? System.currentTimeMillis()
				: lcEvent.getTimestamp().getTimeInMillis();
		apiportalEvent.addField("creationDate", ts);

		apiportalEvent.addField("eventStatus",
				formatValueForField(lcEvent.getLifeCycleState().toString()));

		apiportalEvent
				.addField("eventDesc", formatValueForField(lcEvent.getDescription()));

		return apiportalEvent;
	}
}
