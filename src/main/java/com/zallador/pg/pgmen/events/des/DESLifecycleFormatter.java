/*
 * Converts gateway lifecycle events into DES events of the lifecycle type, carrying only a
 * creation date and the lifecycle state as text. format type-checks the input and delegates to
 * makeEvent; no API or application event is nested. Inputs of other classes are logged and yield
 * null, and build failures become PgMenException.
 */
package com.zallador.pg.pgmen.events.des;

import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.IEventFormatter;
import com.zallador.pg.pgmen.events.PGLifeCycleEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.util.Date;

public class DESLifecycleFormatter extends DESBaseFormatter implements IEventFormatter {

	public static final String BEAN_NAME = "DESLifecycleFormatter";
		
	protected DESLifecycleFormatter() {
		super(DestinationConfigType.DES, EventType.Lifecycle);
	}
	
	/**
	 *@inheritDoc - Formatting for LifeCycle Events going to DES
	 */
	public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException {
		
		DESEvent esEvent = null;
		
		if (inEvent instanceof PGLifeCycleEvent) {
			esEvent = makeEvent((PGLifeCycleEvent)inEvent);
		} else {
			LOG_RES.logger().error("0205.0735", new Object[]{PGLifeCycleEvent.class.getName(), inEvent});
		}

		return esEvent;
	}

	private DESEvent makeEvent(PGLifeCycleEvent lcEvent) {
		DESEvent desEvent = new DESEvent(EventType.Lifecycle, getTypeName());
		com.zallador.events.Event lcDESEvent=null;
		// Without a timestamp the current time is used, so creationDate is never absent.
		long ts = (lcEvent.getTimestamp() == null) ? System.currentTimeMillis() : lcEvent.getTimestamp().getTimeInMillis();

		try {
			EventBuilder orderBuilder = getEventType(lcEventType).createEventBuilder();

			// eventStatus holds the state's toString text, so its wording follows that type's
			// toString.
			lcDESEvent = orderBuilder.setValue("creationDate", new Date(ts))
			 			.setValue("eventStatus", formatValueForField(lcEvent.getLifeCycleState().toString()))
			 		    .build(); 
			desEvent.setDESEvent(lcDESEvent);
		} 
		catch (EventException ee) {
			LOG_RES.logger().error("0205.0738", new Object[]{ee.getMessage()}, ee);
			throw new PgMenException(getBundleName(), "0205.0738", new Object[]{ee.getMessage()}, ee, CLASS_LOADER);
		}
		return desEvent;
	}
}
