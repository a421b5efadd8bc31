package com.zallador.pg.pgmen.policy.config;

/**
 * Frequency at which events are logged.
 */

public enum LogFrequencyType {

  /**
   * Log frequency when send the violation events ALWAYS when policy is violated.
   */
  ALWAYS,

  /**
   * Log frequency when send the violation events ONSUCCESS when policy is complied.
   */
  ONSUCCESS,

  /**
   * Log frequency when send the violation events ONERROR when fault policy is violated.
   */
  ONERROR
}
