package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * Turns a DCEvent into the Serializable payload handed to the IEventSender of the same destination
 * type.
 */
public interface IEventFormatter {
	/* returns the DestinationConfigType */
	public DestinationConfigType getDestinationConfigType();
	
	/* returns the EventType */
	public EventType getEventType();

	/* returns Serializable object that can be passed to the IEventSender */
	public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException;

	/**
	 * Formats any event; a DCEvent goes to {@link #format(DCEvent, DestinationConfig)}.
	 * Formatting failures reach the caller as checked exceptions.
	 */
	public default Serializable format(Event event, DestinationConfig formatConfig)
			throws Exception {
		if (event != null && !(event instanceof DCEvent)) {
			throw new Exception("Unsupported event type: " + event.getClass().getName());
		}
		return format((DCEvent) event, formatConfig);
	}
}
