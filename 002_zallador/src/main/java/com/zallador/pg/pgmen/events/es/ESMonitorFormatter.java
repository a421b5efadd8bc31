/*
 * Turns a gateway monitor event into an ESEvent tagged with the Monitor type and the configured ES
 * type name, filled through makeMonitorEvent, which joins the event's application names into one
 * comma-separated applicationName.
 */
package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGMonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class ESMonitorFormatter extends ESBaseFormatter {

	public static final String BEAN_NAME = "ESMonitorFormatter";

	private boolean includeCollectionKey = false;

	/**
	 * Ctor
	 */
	public ESMonitorFormatter() {
		super(DestinationConfigType.ELASTICSEARCH, EventType.Monitor);
	}

	@Override
	public Serializable format(Event inEvent, DestinationConfig inCfg) {
		ESEvent esEvent = null;

		if (inEvent instanceof PGMonitorEvent) {
			// Example: names [" a ", "", null] become "a,Unknown", since empty names map to
			// Unknown and nulls are dropped; a null list gives Unknown.
			esEvent = makeMonitorEvent((PGMonitorEvent) inEvent, new ESEvent(EventType.Monitor, getTypeName()));
		} else {
			LOG_RES.logger().error("0205.0727", new Object[]{PGMonitorEvent.class.getName(),
					inEvent});
		}

		return esEvent;
	}

	public boolean isIncludeCollectionKey() {
		return includeCollectionKey;
	}

	public void setIncludeCollectionKey(boolean includeCollectionKey) {
		this.includeCollectionKey = includeCollectionKey;
	}
}
