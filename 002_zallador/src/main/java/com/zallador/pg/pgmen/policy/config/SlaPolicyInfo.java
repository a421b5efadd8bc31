/*
 * Holds a policy's rules, alert config, rejection code and consumer list, and supports only
 * Monitor events. Whether it is evaluated per event or at interval end follows from its rules, and
 * two instances are equal when the parent comparison, alert, rules and rejection code match and
 * both consumer lists hold the same names.
 */
package com.zallador.pg.pgmen.policy.config;

import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.RawEventPolicyInfo;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Class to hold Global Policy data.
 */
public class SlaPolicyInfo extends RawEventPolicyInfo implements Serializable, ConditionalPolicyInfo, AlertedPolicyInfo {

	private static final long serialVersionUID = 1L;

	private List<String> consumers = new ArrayList<String>();
	protected AlertConfig alert = null;
	protected PolicyRulesConfig rules = null;
	protected String rejectionCode = null;
	
	public SlaPolicyInfo(String name, PolicyType policyType) {
		super(name, policyType);
	}

	public List<String> getConsumers() {
		return consumers;
	}

	public void setConsumers(List<String> consumers) {
		this.consumers = consumers;
	}

	@Override
	public AlertConfig getAlertConfig() {
		return alert;
	}

	@Override
	public void setAlertConfig(AlertConfig alert) {
		this.alert = alert;
	}

	@Override
	public PolicyRulesConfig getRules() {
		return rules;
	}

	@Override
	public void setRules(PolicyRulesConfig rules) {
		this.rules = rules;
	}

	@Override
	public String getRejectionCode() {
		return rejectionCode;
	}

	@Override
	public void setRejectionCode(String code) {
		this.rejectionCode = code;
	}

	@Override
	public void setApiId(String apiId) {
		this._apiId = apiId;
	}

	@Override
	public void setApiName(String serviceDisplayName) {
		this._apiName = serviceDisplayName;
	}

	@Override
	public boolean evaluatePolicyImmediately() {
		return !getRules().mustEvaluateAtIntervalEnd();
	}
	
	@Override
	public boolean isEventTypeSupported(EventType type) {
		return type == EventType.Monitor;
	}

	@Override
	public boolean equals(Object o) {
	  if(o instanceof SlaPolicyInfo) {
	    SlaPolicyInfo other = (SlaPolicyInfo) o;
	    return super.equals(o) && getAlertConfig().equals(other.getAlertConfig()) && getRules().equals(other.getRules())
	        && StringUtils.equals(getRejectionCode(), other.getRejectionCode())
	        && isConsumerMatching(consumers, other.getConsumers());
	  }
	  return false;
	}

  @Override
  public int hashCode() {
    return getAlertConfig().hashCode();
  }

  /**
   * Order-insensitive: the lists need equal size and the same distinct names, so duplicates only
   * count toward size. For example [a, a, b] and [a, b, b] both have size 3 and set {a, b}, so
   * they match.
   */
  private boolean isConsumerMatching(List<String> thisObject, List<String> other) {
    if (thisObject.size() == other.size()) {
      ImmutableSet<String> thisSet = FluentIterable.from(thisObject).toSet();
      ImmutableSet<String> otherSet = FluentIterable.from(other).toSet();
      return Sets.symmetricDifference(thisSet, otherSet).isEmpty();
    }
    return false;
  }

}
