package com.zallador.pg.pgmen.policy.config;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.collect.Sets.SetView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold policy rules configuration data.
 */
public class PolicyRulesConfig implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Must stay non-null. addRule, mustEvaluateAtIntervalEnd and equals use it without a null check.
   */
  protected List<PolicyRuleConfig> _ruleList = null;


  public PolicyRulesConfig() {
    _ruleList = new ArrayList<PolicyRuleConfig>();
  }


  /**
   * Gets a list of the rules that constitute this policy.
   *
   * @return List of Rule objects constituting the policy.
   */
  public List<PolicyRuleConfig> getRuleList() {
    return _ruleList;
  }

  /**
   * Keeps the caller's list itself, so later changes to that list change these rules.
   */
  public void setRuleList(List<PolicyRuleConfig> ruleList) {
    _ruleList = ruleList;
  }



  /**
   * Adds a Rule to the list of rules for the policy.
   *
   * @param rule Rule to be added to the policy.
   */

  public void addRule(PolicyRuleConfig rule) {
    _ruleList.add(rule);
  }


  /**
   * True as soon as one rule reads something other than a count. For example, [FAULTCOUNT,
   * AVGRESPONSETIME] gives true, and an empty list gives false.
   */
  public boolean mustEvaluateAtIntervalEnd() {
    boolean evalAtIntervalEnd = false;
    for(PolicyRuleConfig ruleConfig : _ruleList) {
      if(ruleConfig.getReading() != ReadingType.FAULTCOUNT && ruleConfig.getReading() != ReadingType.SUCCESSCOUNT && ruleConfig.getReading() != ReadingType.REQUESTCOUNT) {
        evalAtIntervalEnd = true;
        break;
      }
    }
    return evalAtIntervalEnd;
  }

  @Override
  public boolean equals(Object o) {
    // Order-insensitive comparison. List sizes must match, then the distinct rules must coincide.
    // For example, [a, b] equals [b, a].
    if(o instanceof PolicyRulesConfig) {
      PolicyRulesConfig other = (PolicyRulesConfig) o;
      if(other.getRuleList().size() == getRuleList().size()) {
        ImmutableSet<PolicyRuleConfig> otherRuleConfigs = FluentIterable.from(other.getRuleList()).toSet();
        ImmutableSet<PolicyRuleConfig> thisRuleConfigs = FluentIterable.from(getRuleList()).toSet();
        final SetView<PolicyRuleConfig> intersectionRuleConfig = Sets.intersection(otherRuleConfigs, thisRuleConfigs);
        return intersectionRuleConfig.size() == thisRuleConfigs.size() && intersectionRuleConfig.size() == otherRuleConfigs.size();
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Equal configs have equal list sizes, so the size is a hash consistent with equals.
    return this.getRuleList().size();
  }
}
