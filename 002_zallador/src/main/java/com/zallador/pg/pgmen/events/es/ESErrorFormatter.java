/*
 * Turns a gateway error event into an ESEvent for Elasticsearch: format accepts only PGErrorEvent,
 * tags a new ESEvent with the Error type and the configured ES type name, and fills it through
 * makeErrorEvent.
 */
package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.pgmen.events.ErrorEvent;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGErrorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class ESErrorFormatter extends ESBaseFormatter
{
	public static final String BEAN_NAME = "ESErrorFormatter";
	
	/**
	 * Ctor 
	 */
	public ESErrorFormatter()
	{
		super(DestinationConfigType.ELASTICSEARCH, EventType.Error);
	}

	@Override
	public Serializable format(Event inEvent, DestinationConfig inCfg)
	{
		ESEvent esEvent = null;
		
		// Any other event type is logged and gives null; ESSender.onSend logs and throws when
		// handed null content.
		if (inEvent instanceof PGErrorEvent ){
			esEvent = makeErrorEvent((PGErrorEvent)inEvent, new ESEvent(EventType.Error, getTypeName()));
		}
		else {
			LOG_RES.logger().error("0205.0727", new Object[]{ErrorEvent.class.getName(), inEvent});
		}

		return esEvent;
	}
}
