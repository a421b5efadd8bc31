/*
 * Converts gateway monitor alerts into DES events of the monitor type. format accepts only
 * PGMonitorEvent, and makeEvent nests API and application events from the base class and adds
 * alert source, type, description, monitored attribute and request details. Inputs of other
 * classes are logged and return null; build failures become PgMenException.
 */
package com.zallador.pg.pgmen.events.des;

import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.IEventFormatter;
import com.zallador.pg.pgmen.events.PGMonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.util.Date;

public class DESMonitorFormatter extends DESBaseFormatter implements IEventFormatter {

	public static final String BEAN_NAME = "DESMonitorFormatter";
		
	protected DESMonitorFormatter() {
		super(DestinationConfigType.DES, EventType.Monitor);
	}

	/**
	 *@inheritDoc - Formatting for Monitor Events going to DES
	 */
	public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException {
		
		DESEvent esEvent = null;
		
		if (inEvent instanceof PGMonitorEvent) {
			esEvent = makeEvent((PGMonitorEvent)inEvent);
		} else {
			LOG_RES.logger().error("0205.0735", new Object[]{PGMonitorEvent.class.getName(), inEvent});
		}

		return esEvent;
	}

	private DESEvent makeEvent(PGMonitorEvent monEvent) {
		
		DESEvent desEvent = new DESEvent(EventType.Monitor, getTypeName());
		com.zallador.events.Event monDESEvent=null;
		// A missing timestamp falls back to the current time, so creationDate is always set.
		long ts = (monEvent.getTimestamp() == null) ? System.currentTimeMillis()
				: monEvent.getTimestamp().getTimeInMillis();
		// The null check must come before toString, which would throw on null; a present alert
		// type is stored as its toString text.
		String alertType = (monEvent.getAlertType() == null? "": monEvent.getAlertType().toString());
			
		try {
			EventBuilder orderBuilder = getEventType(monitorEventType).createEventBuilder();
			// Each key is set on a builder created from the monitor type; string values pass
			// through formatValueForField, so missing ones are stored as empty strings, while api
			// and application are nested events.
			monDESEvent = orderBuilder.setValue("api", getAPIEvent(monEvent))
						  .setValue("operationName", formatValueForField(monEvent.getOperationName()))
						  .setValue("application", getApplicationEvent(monEvent))
						  .setValue("creationDate", new Date(ts))
						  .setValue("alertSource", formatValueForField(monEvent.getAlertSource()))
						  .setValue("alertType", formatValueForField(alertType))
						  .setValue("alertDesc", formatValueForField(monEvent.getDescription()))
						  .setValue("monitorAttr", formatValueForField(monEvent.getMonitoredAttribute()))
						  .setValue("httpMethod", formatValueForField(monEvent.getHttpMethod()))
						  .setValue("nativeEndpoint", formatValueForField(monEvent.getTargetEPR()))
						  .setValue("responseCode", formatValueForField(monEvent.getResponseCode()))
						 .build();

			desEvent.setDESEvent(monDESEvent);
		} catch (EventException ee) {
			LOG_RES.logger().error("0205.0738", new Object[]{ee.getMessage()}, ee);
			throw new PgMenException(getBundleName(), "0205.0738", new Object[]{ee.getMessage()}, ee, CLASS_LOADER);
		}
		return desEvent;
	}
}
