package com.zallador.pg.pgmen.events;

import java.io.Serializable;

/**
 * Base of every event the publisher hands to its formatters. The event type selects the
 * formatters that receive it.
 */
public abstract class Event implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the type of this event
	 */
	public abstract EventType getEventType();
}
