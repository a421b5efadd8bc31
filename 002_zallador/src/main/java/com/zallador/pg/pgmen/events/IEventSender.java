package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public interface IEventSender {

	/**
	 * Sends an <b>Event</b> to the destination.
	 * 
	 * @param eventContent
	 *            the event, which was marshaled into a message
	 * @throws RuntimeException
	 */ 
	void send(Serializable eventContent) throws RuntimeException;
	
	/**
	 * Sends an <b>Event</b> to the destination.
	 * 
	 * @param eventContent
	 *            the event, which was marshaled into a message
	 * @param staticTarget
	 * @throws RuntimeException
	 */
	void send(Serializable eventContent, String staticTarget) throws RuntimeException;

	/**
	 * Returns the {@link DestinationConfigType} for which this <code>IEventSender</code>
	 * sends events.
	 */
	DestinationConfigType getDestinationConfigType();

	/**
	 * EventSender.send does nothing while this is false, so events for an inactive sender are
	 * dropped.
	 */
	boolean isActive();

}
