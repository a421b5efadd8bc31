/*
 * Holds an SLA policy's settings: the consumers it applies to, its alert settings, its rule set
 * and a rejection code, on top of the name, service and type kept by the superclass. Whether it is
 * evaluated at once or at interval end comes from its rules, so setRules must run before
 * evaluatePolicyImmediately. Only Monitor events are accepted.
 */
package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SlaPolicyInfo extends PolicyInfo implements Serializable, ConditionalPolicyInfo, AlertedPolicyInfo {
	private static final long serialVersionUID = 1L;
	/**
	 * Starts as an empty list; setConsumers stores the caller's list reference, so later changes
	 * to that list show up here.
	 */
	protected List<String> _consumers = new ArrayList<String>();
	/**
	 * Alert, rules and rejection code stay null until their setters run.
	 */
	protected AlertConfig _alert = null;
	protected PolicyRulesConfig _rules = null;
	protected String _rejectionCode = null;

	public SlaPolicyInfo(String inPolicyName, String inServiceName, PolicyType inType){
		super(inPolicyName, inServiceName, inType);
	}

	public List<String> getConsumers() {
		return _consumers;
	}

	public void setConsumers(List<String> consumers) {
		_consumers = consumers;
	}

	@Override
	public AlertConfig getAlertConfig() {
		return _alert;
	}

	@Override
	public void setAlertConfig(AlertConfig alert) {
		_alert = alert;
	}

	@Override
	public PolicyRulesConfig getRules() {
		return _rules;
	}

	@Override
	public void setRules(PolicyRulesConfig rules) {
		_rules = rules;
	}

	@Override
	public String getRejectionCode() {
		return _rejectionCode;
	}

	@Override
	public void setRejectionCode(String code) {
		_rejectionCode = code;
	}

	@Override
	public boolean evaluatePolicyImmediately() {
		// getRules returns the field as set, so with no rules set this throws
		// NullPointerException; otherwise it returns true unless the rules demand waiting for the
		// interval end.
		return ! getRules().mustEvaluateAtIntervalEnd();
	}

	@Override
	public boolean isEventTypeSupported(EventType inType) {
		return inType == EventType.Monitor;
	}

	/**
	 * Constructor with name and type; the service name is left unset.
	 */
	public SlaPolicyInfo(String name, PolicyType policyType) {
		// Passes null as the service name to the superclass.
		super(name, null, policyType);
	}
}
