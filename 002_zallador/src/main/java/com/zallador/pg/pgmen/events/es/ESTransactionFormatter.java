/*
 * Turns a transaction event into an ESEvent tagged Transactional; among these formatters only this
 * one passes the destination config on, as makeTransactionEvent uses it to pick which payloads and
 * headers to include.
 */
package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGTransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class ESTransactionFormatter extends ESBaseFormatter
{
	public static final String BEAN_NAME = "ESTransactionFormatter";
	/**
	 * Ctor
	 */
	public ESTransactionFormatter()
	{
		super(DestinationConfigType.ELASTICSEARCH, EventType.Transactional);
	}
	
	@Override
	public Serializable format(Event inEvent, DestinationConfig inCfg) throws RuntimeException {
		ESEvent esEvent = null;
		
		if (inEvent instanceof PGTransactionEvent) {
			// Example: request in 100, request out 120, response in 170, response out 180 give
			// totalTime 80 and providerTime 50; a negative response-in gives providerTime 0.
			esEvent = makeTransactionEvent((PGTransactionEvent)inEvent, inCfg, new ESEvent(EventType.Transactional, getTypeName()));
		} 
		else {
			LOG_RES.logger().error("0205.0727", new Object[]{PGTransactionEvent.class.getName(), inEvent});
		}

		return esEvent;
	}
}
