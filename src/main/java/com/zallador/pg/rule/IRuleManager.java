package com.zallador.pg.rule;

import com.zallador.apigateway.api.model.rule.Rule;
import com.zallador.apigateway.api.model.rule.RuleType;

import java.util.List;

/**
 * 
 *Rule Manager provides access to rule related operations 
 */
public interface IRuleManager {

    /**
    *  internal name for rule manager where the instance is registered with spring and
    *   looked up from external configuration
    */
	public final static String BEAN_NAME = "ruleManager";
	
	/**
    * creates a new rule in the target store
    *
    * @param rule, The rule details to publish to the target store
    */
	public void createRule(Rule rule) throws Exception;
	
	/**
    * returns the rule with the provided id
    *
    * @param ruleId Id of the Rule
    *
    * @return rules Rule representation 
    */
	public Rule getRuleById(String ruleId);

	/**
    * 
    * Returns a list of all rules in the system
    *
    * @return rules List of rules 
    */
    public List<Rule> getRules();
	
	/**
    * Returns a list of all rules of the defined type
    *
    * @param ruleType rule type such as inbound, outbound or faultbound
    *
    * @return rules List of rules 
    */	
    public List<Rule> getRulesByRuleType(RuleType ruleType);
    
    /**
    * Returns a list of rules that fulfill the provided query params
    *
    * @param names fields to be returned (empty results in all fields being returned)
    * @param filter conditions matching resources with key value pair attributes (empty results in all resources being returned)
    * @param order ordering of resources based on one of the attributes (empty results in default order)
    *
    * @return rules List of rules 
    */	
    public List<Rule> getRulesByQuery(String[] names, String filter, String order);
	
	/**
    * Returns a list of all active rules in the system
    *
    * @return rules List of active rules 
    */
	public List<Rule> getActiveRules();
	
	/**
    * Returns a list of all rules of the defined type
    *
    * @param ruleType rule type such as inbound, outbound or faultbound
    *
    * @return rules List of active rules 
    */	
    public List<Rule> getActiveRulesByRuleType(RuleType ruleType);
    
    /**
    * update a rule with the provided rule details
    *
    * @param rule Rule representation
    */
	public void updateRule(Rule rule)throws Exception;
	
	/**
    * delete a rule by id
    *
    * @param ruleId Id of the Rule
    */
	public void deleteRule(String ruleId)throws Exception;
}
