package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public interface IEventFormatter {

	/**
	 * Returns the type of event this formatter can handle.
	 * 
	 * @return {@link EventType}
	 */
	public EventType getEventType();

	/**
	 * Returns the type of destination this formatter can handle.
	 * 
	 * @return {@link DestinationConfigType}
	 */
	public DestinationConfigType getDestinationConfigType();

	/**
	 * The result has the type IEventSender.send accepts. Formatting failures reach the caller as
	 * checked exceptions.
	 */
	public Serializable format(Event event, DestinationConfig formatConfig)
			throws Exception;
}
