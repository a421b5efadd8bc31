package com.zallador.pg.pgmen.policy.config;

/**
 * NONE is the value DestinationConfig getters fall back to when a setting was never set.
 */
public enum PayloadType {

  /**
   * Payload is included always
   */
  ALWAYS,

  /**
   * Payload is not included
   */
  NONE,

  /**
   * Payload is included only on success
   */
  ONSUCCESS,

  /**
   * Payload is included only on Error
   */
  ONERROR
}
