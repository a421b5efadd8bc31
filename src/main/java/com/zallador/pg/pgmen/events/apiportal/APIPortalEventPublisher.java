/*
 * Sends each event to the shared EventPublisher together with one static APIPortalConfig, so every
 * call reuses the same config instance.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.config.APIPortalConfig;

/**
 * API Portal Event Publisher, publishing through {@link EventPublisher}
 * with the API Portal destination config.
 */
public class APIPortalEventPublisher {
	private static final APIPortalConfig APIPORTAL_CONFIG = new APIPortalConfig();
	protected final static PGLoggingResources LOG_RES = 
			new PGLoggingResources(APIPortalEventPublisher.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);

	public static void publishIfAppropriate(DCEvent dcEvent) {
		// Passes the event through without checking it first.
		EventPublisher.inst().publish(dcEvent,APIPORTAL_CONFIG);
	}
}
