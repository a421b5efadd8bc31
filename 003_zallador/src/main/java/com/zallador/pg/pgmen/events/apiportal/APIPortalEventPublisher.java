/*
 * Gives callers one static entry point that passes an event to the shared EventPublisher. It
 * always pairs the event with the same APIPortalConfig, created once when the class loads.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.config.APIPortalConfig;

public class APIPortalEventPublisher {
	private static final APIPortalConfig APIPORTAL_CONFIG = new APIPortalConfig();
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(APIPortalEventPublisher.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);

	public static void publishIfAppropriate(DCEvent dcEvent) {
		EventPublisher.inst().publish(dcEvent, APIPORTAL_CONFIG);
	}

}
