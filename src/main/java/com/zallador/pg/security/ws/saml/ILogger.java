package com.zallador.pg.security.ws.saml;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

/**
 * Interface with logger
 */
public interface ILogger {
  /** Logging resources */
  public static final PGLoggingResources LOG_RES = new PGLoggingResources(
      PGLoggingResources.LoggingFacility.CORE_RUNTIME);
  /** Logger */
  public static final WmJournalLogger logger = LOG_RES.logger();
}
