package com.zallador.pg.common;

import com.zallador.pg.pgmen.events.custom.CustomDestinationEvent;

/**
 * The Interface ICustomDestinationManager provides a method to send events to a custom destination.
 */
public interface ICustomDestinationManager {

	/** The bean name. */
	String BEAN_NAME = "customDestinationManager";

	/**
	 * Sends the event to the custom destination.
	 *
	 * @param destinationEvent the custom destination event
	 */
	void sendToCustomDestination(CustomDestinationEvent destinationEvent);
}
