package com.zallador.pg.pgmen.policy.config;

import com.zallador.pg.logging.PGLoggingResources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PolicyRulesConfig implements Serializable {
  protected static PGLoggingResources LOG_RES = new PGLoggingResources(PolicyRulesConfig.class, PGLoggingResources.LoggingFacility.MEN);

	private static final long serialVersionUID = 1L;

	protected List<PolicyRuleConfig> _ruleset = null;
	
	public PolicyRulesConfig() {
		this._ruleset = new ArrayList<PolicyRuleConfig>();
	}
	
	public List<PolicyRuleConfig> getRuleset() {
		return this._ruleset;
	}
	
	/**
	 * Stores the given list without copying it. A null list makes addRule and
	 * mustEvaluateAtIntervalEnd throw NullPointerException.
	 */
	public void setRuleset(List<PolicyRuleConfig> ruleset) {
		this._ruleset = ruleset;
	}
	
	public void addRule(PolicyRuleConfig rule) {
		this._ruleset.add(rule);
	}
	
	 // Condition: If this policy configuration contains any rule other than a FaultCount, SuccessCount or RequestCount rule
	 //   = must wait until the end of the reporting interval before evaluating the rules
	public boolean mustEvaluateAtIntervalEnd() {
		// An empty rule set returns false, so evaluation can be immediate. A rule with a null
		// reading counts as needing the interval end.
		boolean evalAtIntervalEnd = false;
		for( PolicyRuleConfig ruleConfig : this._ruleset ) {
			// FaultCount, SuccessCount and RequestCount rules can be evaluated immediately
			if( ruleConfig.getReading() != ReadingType.FAULTCOUNT && 
					ruleConfig.getReading() != ReadingType.SUCCESSCOUNT &&
					ruleConfig.getReading() != ReadingType.REQUESTCOUNT ) {
				evalAtIntervalEnd = true;
				break;
			}
		}
		return evalAtIntervalEnd;
	}

	/**
	 * The rules of this policy: the same live list as getRuleset().
	 */
	public List<PolicyRuleConfig> getRuleList() {
		return _ruleset;
	}
}
