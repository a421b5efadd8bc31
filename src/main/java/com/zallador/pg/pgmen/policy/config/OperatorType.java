package com.zallador.pg.pgmen.policy.config;

/**
 * Enum values for the comparison operators.
 */

public enum OperatorType {

  /**
   * Comparison operator '>'
   */

  GT,


  /**
   * Comparison operator '<'
   */

  LT,


  /**
   * Comparison operator '='
   */

  EQ
}
