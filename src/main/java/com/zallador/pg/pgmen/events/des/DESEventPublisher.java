/*
 * Entry point for sending a gateway event toward DES: publishIfAppropriate hands it to the shared
 * EventPublisher together with one DESConfig created at class load and reused for every call. This
 * class adds no checks of its own; whether and how the event is delivered is left to
 * EventPublisher.
 */
package com.zallador.pg.pgmen.events.des;

import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.events.es.ESEventPublisher;
import com.zallador.pg.pgmen.policy.config.DESConfig;

public class DESEventPublisher {

	private static final DESConfig DES_CONFIG = new DESConfig();

	protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(ESEventPublisher.class,
			ILoggerProvider.LoggingFacility.MEN_EVENTS);

	public static void publishIfAppropriate(DCEvent dcEvent) {
		EventPublisher.inst().publish(dcEvent, DES_CONFIG);
	}
}
