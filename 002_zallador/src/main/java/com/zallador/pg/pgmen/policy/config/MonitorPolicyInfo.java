package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.RawEventPolicyInfo;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;

/**
 * Class to hold monitor policy data.
 */


public class MonitorPolicyInfo extends RawEventPolicyInfo implements Serializable, ConditionalPolicyInfo, AlertedPolicyInfo {

  /**
   * Monitor policy: a rule set, an alert and a rejection code applied to Monitor events.
   */
  private static final long serialVersionUID = 1L;


  protected AlertConfig _alert = null;
  protected PolicyRulesConfig _rules = null;
  protected String _rejectionCode = null;

  /**
   * Constructor with name and type.
   *
   * @param policyName String representing the policy name.
   * @param policyType enum representing the type of policy.
   */

  public MonitorPolicyInfo(String policyName, PolicyType policyType) {
    // Alert, rules and rejection code stay null until their setters are called.
    super(policyName, policyType);
  }

  /**
   * Gets the rules for the policy.
   *
   * @return PolicyRulesConfig object for the policy.
   */

  @Override
  public PolicyRulesConfig getRules() {
    return _rules;
  }


  /**
   * Sets the rules for the policy.
   *
   * @param rules PolicyRules object specifying the rules of the policy.
   */

  @Override
  public void setRules(PolicyRulesConfig rules) {
    _rules = rules;
  }



  /**
   * Gets the alert data attached to the policy.
   *
   * @return AlertCfg object holding alert params.
   */

  @Override
  public AlertConfig getAlertConfig() {
    return _alert;
  }


  /**
   * Sets the alert data attached to the policy.
   *
   * @param alert holding alert params.
   */

  @Override
  public void setAlertConfig(AlertConfig alert) {
    _alert = alert;
  }



  /**
   * Gets the rejection code sent back to send back to the consumer if policy is violated.
   *
   * @return String representing the rejection code.
   */

  @Override
  public String getRejectionCode() {
    return _rejectionCode;
  }


  /**
   * Sets the rejection code to be sent back to the consumer if policy is violated.
   *
   * @param code String representing the rejection code.
   */

  @Override
  public void setRejectionCode(String code) {
    _rejectionCode = code;
  }

  /**
   * Rules must be set before this is called. It evaluates at once only when every rule reads
   * FAULTCOUNT, SUCCESSCOUNT or REQUESTCOUNT. An empty rule list also evaluates at once.
   */
  @Override
  public boolean evaluatePolicyImmediately() {
    return !getRules().mustEvaluateAtIntervalEnd();
  }

  /**
   * Only Monitor events are handled by this policy.
   */
  @Override
  public boolean isEventTypeSupported(EventType type) {
    return type == EventType.Monitor;
  }

}
