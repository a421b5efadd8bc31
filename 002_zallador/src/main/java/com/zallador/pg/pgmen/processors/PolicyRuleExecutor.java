/*
 * Decides whether all of a conditional policy's rules hold against the metrics in a rule context,
 * and renders those rules with their current readings for logging. The constructor stores the
 * policy info and the context. evaluate walks the rule list and hands each rule to eval, which
 * looks up the reading's numeric value in the context and compares it with the rule's threshold.
 * toString reads the same two fields, so evaluate's debug and error logs show each rule next to
 * its live value.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.policy.config.OperatorType;
import com.zallador.pg.pgmen.policy.config.PolicyRuleConfig;
import com.zallador.pg.pgmen.policy.config.PolicyRulesConfig;
import com.zallador.pg.pgmen.policy.config.ReadingType;

import java.util.Iterator;

public class PolicyRuleExecutor {
	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(PolicyRuleExecutor.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	
	protected ConditionalPolicyInfo _condPolicyInfo = null;
	protected PolicyRuleContext _rulesetContext		= null;
	
	public PolicyRuleExecutor(ConditionalPolicyInfo condPolicyInfo, PolicyRuleContext context) {
		this._condPolicyInfo = condPolicyInfo;
		this._rulesetContext = context;
	}
	
	protected String getBundleName() {
		return LOG_RES.bundleName();
	}
	
	/**
	 * Rules are combined with AND: the first rule that fails ends the loop and makes the result
	 * false. A missing rules config or an empty rule list leaves the result true. Any throwable,
	 * including one from a threshold that is not a number, is logged with the policy name and
	 * rethrown unchanged.
	 */
	public boolean evaluate () throws RuntimeException {
		boolean retFlag = true;
		
		try {
			PolicyRuleConfig rule = null;		
			PolicyRulesConfig rulesConfig = _condPolicyInfo.getRules();
			
			if (rulesConfig != null){
				Iterator<PolicyRuleConfig> it = rulesConfig.getRuleList().iterator();			
				while (it.hasNext()){
					rule = it.next();		
					if(!eval(rule)){
						retFlag = false;
						break;
					}
				}
			}
			
			if (LOG_RES.logger().isDebugEnabled())
				LOG_RES.logger().debug("0206.0049", new Object[]{_condPolicyInfo.getApiName(), _condPolicyInfo.getName(), _condPolicyInfo.getPolicyType(), this.toString(), retFlag});
		} catch (Throwable t) {
			LOG_RES.logger().error("0206.0017", new Object[]{t.getMessage(), _condPolicyInfo.getName(), this.toString()}, t);
			throw t;
		}
		
		return retFlag;
	}
	
	private boolean eval(PolicyRuleConfig rule){
		boolean retFlag = true;
		
		ReadingType lValue	= rule.getReading();
		OperatorType op 	= rule.getOperator();
		String sValue	    = rule.getValue();
		// The threshold is kept as text and parsed on every evaluation; a non-numeric value throws
		// NumberFormatException, which evaluate logs and rethrows.
		Float rValue	    = Float.valueOf(sValue);
		
		Number accMetric = _rulesetContext.getNumericValue(lValue);
		
		// if accMetric is not available then avoid further processing and return false
		if(accMetric == null) {
			retFlag = false;
		} else {
			// Both sides are compared as float, so EQ is exact. For example, a reading of 12.5
			// against "12.5" is true under EQ, a reading of 12.5 against "10" is true under GT,
			// and the same pair is false under LT.
			switch (op){
				case GT: retFlag = (accMetric.floatValue() > rValue); break;
				case LT: retFlag = (accMetric.floatValue() < rValue); break;
				case EQ: retFlag = (accMetric.floatValue() == rValue); break;
				default:
					throw new UnsupportedOperationException(op + " is an unsupported operator");
			}
		}
		
		return retFlag;
	}
	
	@Override
	public String toString(){
		StringBuilder debugStr = new StringBuilder();		
		PolicyRuleConfig rule = null;	
		PolicyRulesConfig rulesConfig = _condPolicyInfo.getRules();
		
		if (rulesConfig != null){
			ReadingType reading = null;
			Iterator<PolicyRuleConfig> it = rulesConfig.getRuleList().iterator();			
			while (it.hasNext()){
				debugStr.append("( ");
					rule 	= it.next();		
					reading = rule.getReading();			
					debugStr.append(reading).append("[").append(_rulesetContext.getValue(reading)).
								 append("] ").append(rule.getOperator()).	
								 append(" ").append(rule.getValue()).
								 append(" )");
					if (it.hasNext())
						debugStr.append(" AND ");
			}
		}
		
		return debugStr.toString();
	}
}
