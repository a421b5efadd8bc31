/*
 * Decides whether a conditional policy's rules all hold against the current readings. evaluate
 * walks the rule set in order and calls eval for each rule, treating the set as a logical AND that
 * stops at the first failing rule. eval looks the rule's reading up in the shared
 * PolicyRuleContext and compares it with the rule's value using GT, LT or EQ. toString renders the
 * same rules with their live values for the debug and error messages.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.policy.config.OperatorType;
import com.zallador.pg.pgmen.policy.config.PgMenPolicyExpressionException;
import com.zallador.pg.pgmen.policy.config.PolicyRuleConfig;
import com.zallador.pg.pgmen.policy.config.PolicyRulesConfig;
import com.zallador.pg.pgmen.policy.config.ReadingType;

import java.util.Iterator;

public class PolicyRuleExecutor {

  protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyRuleExecutor.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
  protected final String                 BUNDLE_NAME   = LOG_RES.bundleName();
  protected final ClassLoader            CLASS_LOADER  = LOG_RES.loader();

  /**
   * The policy info supplies the rule set and the names used in log messages; the context supplies
   * the reading values that the rules compare against.
   */
  protected ConditionalPolicyInfo       _condPolicyInfo = null;
  protected PolicyRuleContext           _rulesetContext = null;

  public PolicyRuleExecutor(ConditionalPolicyInfo condPolicyInfo, PolicyRuleContext context) {
    super();
    _condPolicyInfo = condPolicyInfo;
    _rulesetContext = context;
  }

  /**
   * An empty or absent rule set yields true. Example: with rules (A GT 5) and (B LT 2), A=7 and
   * B=3 give true and then false, so the loop stops and the result is false. Any Throwable from a
   * rule, such as a non-numeric rule value or an unsupported operator, is logged and rethrown
   * wrapped as PgMenPolicyExpressionException.
   */
  public boolean evaluate() throws PgMenPolicyExpressionException {
    boolean retFlag = true;
    try {
      PolicyRuleConfig        rule        = null;
      PolicyRulesConfig       rulesConfig = _condPolicyInfo.getRules();

      if (rulesConfig != null) {
        Iterator<PolicyRuleConfig>  it = rulesConfig.getRuleset().iterator();
  
        while (it.hasNext()) {
          rule = it.next();
  
          /*
           * If any one of the rules fail, exit the loop.
           */
          if (!eval(rule)) {
            retFlag = false;
            break;
          }
        }
      }
    
      if (LOG_RES.logger().isDebugEnabled())
        LOG_RES.logger().debug( "0206.0049"
                              , new Object[]{_condPolicyInfo.getServiceDisplayName(), _condPolicyInfo.getName(), _condPolicyInfo.getPolicyType(), toString(), retFlag} 
                              );
      
      return retFlag;
    }
    catch(Throwable t) {
      LOG_RES.logger().error("0206.0017", new Object[]{t.getMessage(), _condPolicyInfo.getName(), toString()}, t);
      throw new PgMenPolicyExpressionException(BUNDLE_NAME, "0206.0017", new Object[]{t.getMessage(), _condPolicyInfo.getName(), toString()}, t, CLASS_LOADER);
    }
  }

  private boolean eval(PolicyRuleConfig rule) {
    boolean       retFlag   = true;
    ReadingType   lValue    = rule.getReading();
    OperatorType  op        = rule.getOperator();
    String        sValue    = rule.getValue();
    // The rule value is parsed on every evaluation, so a value that is not a float fails here with
    // NumberFormatException, which evaluate wraps.
    Float         rValue    = Float.parseFloat(sValue);
    Number        accMetric = _rulesetContext.getNumericValue(lValue);
    
    if (accMetric == null) {
      /*
       * No value for the reading; the rule fails.
       */
      retFlag = false;
    }
    else {
      switch(op){
        case GT
          :retFlag = (accMetric.floatValue() > rValue);
          break;
  
        case LT
          :retFlag = (accMetric.floatValue() < rValue);
          break;
  
        // rValue is unboxed, so EQ is an exact float match: a reading of 2 matches "2.0" but 2.1
        // does not.
        case EQ
          :retFlag = (accMetric.floatValue() == rValue);
          break;
  
        default
          :throw new UnsupportedOperationException(op + " is an unsupported operator");  
      }
    }
  
    return retFlag;
  }

  /**
   * Produces "( reading[value] operator value )" for each rule, joined by " AND ", or an empty
   * string when there are no rules. The bracketed value comes from the context's getValue at the
   * time of the call.
   */
  @Override
  public String toString(){
    StringBuilder           debugStr    = new StringBuilder();
    PolicyRuleConfig        rule        = null;
    PolicyRulesConfig       rulesConfig = _condPolicyInfo.getRules();

    if (rulesConfig != null) {
      Iterator<PolicyRuleConfig>  it  = rulesConfig.getRuleset().iterator();
  
      while (it.hasNext()) {

        debugStr.append("( ");
        rule = it.next();
  
        ReadingType reading = rule.getReading();
        debugStr.append(reading).append("[").append(_rulesetContext.getValue(reading)).append("] ")
                .append(rule.getOperator()).append(" ").append(rule.getValue()).append(" )");
        
        if (it.hasNext())
          debugStr.append(" AND ");
      }
    }
    
    return debugStr.toString();
  }
}
