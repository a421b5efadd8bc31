package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;

/**
 * Policy info for monitor policies, accepting only Monitor events. Rules, alert config and
 * rejection code stay null until set.
 */
public class MonitorPolicyInfo extends PolicyInfo implements Serializable, ConditionalPolicyInfo, AlertedPolicyInfo {
	private static final long serialVersionUID = 1L;

	protected AlertConfig				_alert		= null;
	protected PolicyRulesConfig	_rules		= null;
	protected String						_rejectionCode = null;

	/**
	 * Instantiates a new monitor policy info.
	 *
	 * @param policyName policy name
	 * @param serviceName service name
	 * @param policyType policy type
	 */
	public MonitorPolicyInfo(String policyName, String serviceName, PolicyType policyType) {
		super(policyName, serviceName, policyType);
	}

	/**
	 * Gets the rules collection of this policy.
	 */
	@Override
	public PolicyRulesConfig getRules() {
		return _rules;
	}

	@Override
	public void setRules(PolicyRulesConfig rules) {
		this._rules = rules;
	}

	@Override
	public AlertConfig getAlertConfig() {
		return _alert;
	}

	@Override
	public void setAlertConfig(AlertConfig alert) {
		this._alert = alert;
	}

	@Override
	public String getRejectionCode() {
		return _rejectionCode;
	}

	@Override
	public void setRejectionCode(String code) {
		_rejectionCode = code;
	}

	/**
	 * Rules must be set first; with null rules this throws NullPointerException. Evaluation is
	 * immediate only when every rule reads FAULTCOUNT, SUCCESSCOUNT or REQUESTCOUNT, and an empty
	 * rule set also counts as immediate.
	 */
	@Override
	public boolean evaluatePolicyImmediately() {
		//  Condition: If the policy configuration does NOT need to be evaluated at the end of the reporting interval
		//   --- then the evaluation can be done immediately
		return !getRules().mustEvaluateAtIntervalEnd();
	}

	@Override
	public boolean isEventTypeSupported( EventType type ){
		// Only Monitor types are supported for monitor policies
		return type == EventType.Monitor;
	}

	/**
	 * Constructor with name and type; the service name is left unset.
	 *
	 * @param policyName policy name
	 * @param policyType policy type
	 */
	public MonitorPolicyInfo(String policyName, PolicyType policyType) {
		super(policyName, null, policyType);
	}
}
