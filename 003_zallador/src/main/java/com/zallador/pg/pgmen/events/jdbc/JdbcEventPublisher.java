/*
 * Passes a DCEvent to the shared EventPublisher together with a single JdbcConfig instance held by
 * the class, so every call uses the same configuration object.
 */
package com.zallador.pg.pgmen.events.jdbc;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.config.JdbcConfig;

public class JdbcEventPublisher
{
  private static final JdbcConfig JDBC_CONFIG = new JdbcConfig();

  protected static final PGLoggingResources LOG_RES =
        new PGLoggingResources(JdbcEventPublisher.class,
                               ILoggerProvider.LoggingFacility.MEN_EVENTS);

  public static void publishIfAppropriate(DCEvent dcEvent)
  {
    EventPublisher.inst().publish(dcEvent, JDBC_CONFIG);
  }
}
