package com.zallador.pg.pgmen.policy.config;

/**
 * Frequency at which alerts are sent.
 */
public enum AlertFrequencyType {

  /**
   * Alert frequency when send the violation events ALWAYS when policy is violated.
   */

  ALWAYS,


  /**
   * Alert frequency when send the violation events only ONCE when policy is violated for first time, until it complies again,
   * in which case a recovery event is sent out
   */

  ONCE
}
