package com.zallador.pg.config;

import com.zallador.pg.logging.PGLoggingResources;

/**
 * Syntactic wrapper for PG logging resources 
 */
public class PGLoggingBean {

  /**
   * Shuts down the logging resources
   */
  protected void shutdown() {
    // This is a static shutdown, so it ends logging for every user of PGLoggingResources.
    PGLoggingResources.shutdown();
  }
}
