/*
 * One rule made of a reading, an operator and a string value, which getExpression joins into
 * readable text.
 */
package com.zallador.pg.pgmen.policy.config;

import java.io.Serializable;

/**
 * Class to hold the rules.
 */

public class PolicyRuleConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  protected ReadingType _reading = null;
  protected OperatorType _operator = null;
  protected String _value = null;



  public ReadingType getReading() {
    return _reading;
  }

  public void setReading(ReadingType reading) {
    _reading = reading;
  }

  public OperatorType getOperator() {
    return _operator;
  }

  public void setOperator(OperatorType operator) {
    _operator = operator;
  }

  public String getValue() {
    return _value;
  }

  public void setValue(String value) {
    _value = value;
  }

  /**
   * Joins the three fields with single spaces, so AVGRESPONSETIME, GT and "500" give
   * "AVGRESPONSETIME GT 500"; an unset field prints as null.
   */
  public String getExpression() {
    return _reading + " " + _operator + " " + _value;
  }


  @Override
  public boolean equals(Object o) {
    if(o instanceof PolicyRuleConfig) {
      PolicyRuleConfig other = (PolicyRuleConfig) o;
      // The value is compared by calling equals on this rule's value, so it must be set on this
      // side.
      return getExpression().equals(other.getExpression()) && getOperator() == other.getOperator() && getReading() == other.getReading() && getValue().equals(other.getValue());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // With assertions enabled this throws AssertionError; otherwise every rule hashes to 42.
    assert false: "hashCode not designed";
    return 42; // any arbitrary constant will do
  }

}
