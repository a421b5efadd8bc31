/*
 * Converts gateway error events into DES events of the error-event type, wrapping the built
 * library event in a DESEvent tagged with the formatter's type name. format checks the input's
 * class, makeEvent fills the builder, and the nested API and application events come from the base
 * class. Inputs of any other class are logged and yield null rather than an exception.
 */
package com.zallador.pg.pgmen.events.des;

import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.ErrorEvent;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.IEventFormatter;
import com.zallador.pg.pgmen.events.PGErrorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.util.Date;

public class DESErrorFormatter extends DESBaseFormatter implements IEventFormatter {

	public static final String BEAN_NAME = "DESErrorFormatter";
	
	protected DESErrorFormatter() {
		super(DestinationConfigType.DES, EventType.Error);
	}

	/**
	 *@inheritDoc - Formatting for Error Events going to DES
	 */
	public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException {
		
		DESEvent esEvent = null;
		
		if (inEvent instanceof PGErrorEvent) {
			esEvent = makeEvent((PGErrorEvent)inEvent);
		} else {
			LOG_RES.logger().error("0205.0735", new Object[]{ErrorEvent.class.getName(), inEvent});
		}

		return esEvent;
	}

	private DESEvent makeEvent(PGErrorEvent errEvent) {
		
		DESEvent desEvent = new DESEvent(EventType.Error, getTypeName());
		com.zallador.events.Event errDESEvent= null;
		// A missing timestamp falls back to the current time, so creationDate is always set; for
		// example a timestamp of 1000 ms gives a creationDate 1000 ms after the epoch.
		long ts = (errEvent.getTimestamp() == null) ? System.currentTimeMillis()
				: errEvent.getTimestamp().getTimeInMillis();

		try {
				
			EventBuilder orderBuilder = getEventType(errorEventType).createEventBuilder();
			// The api and application values are separate events built first from the same error
			// event, which is passed as a DCEvent; each string field passes through
			// formatValueForField, so absent values arrive as empty strings.
			errDESEvent = orderBuilder.setValue("api", getAPIEvent(errEvent))
						  .setValue("operationName", formatValueForField(errEvent.getOperationName()))
						  .setValue("application", getApplicationEvent(errEvent))
						  .setValue("creationDate", new Date(ts))
						  .setValue("errorDesc", formatValueForField(errEvent.getDescription()))
						  .setValue("httpMethod", formatValueForField(errEvent.getHttpMethod()))
						  .setValue("eventSource", formatValueForField(errEvent.getEventSource()))
						  .setValue("nativeEndpoint", formatValueForField(errEvent.getTargetEPR()))
						  .setValue("responseCode", formatValueForField(errEvent.getResponseCode()))
						.build(); 
			
			desEvent.setDESEvent(errDESEvent);
		} catch (EventException ee) {
			LOG_RES.logger().error("0205.0738", new Object[]{ee.getMessage()}, ee);
			throw new PgMenException(getBundleName(), "0205.0738", new Object[]{ee.getMessage()}, ee, CLASS_LOADER);
		}

		return desEvent;	
		
	}
	
}
