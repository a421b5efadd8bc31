package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.config.JdbcConfig;

/**
 * Publishes events to the JDBC destination.
 * 
 */
public class JdbcEventPublisher {
	
	// Config for destinations. This is used on both formatting and targeting
	// the endpoints.
	private static final JdbcConfig JDBC_CONFIG = new JdbcConfig();

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(JdbcEventPublisher.class,
			PGLoggingResources.LoggingFacility.MEN_EVENTS);

	public static void publishIfAppropriate(DCEvent dcEvent) {
		EventPublisher.inst().publish(dcEvent, JDBC_CONFIG);
	}
}
