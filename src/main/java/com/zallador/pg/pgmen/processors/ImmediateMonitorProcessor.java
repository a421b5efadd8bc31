/*
 * Decides, for one service invoke event, whether a monitor or SLA policy should publish a
 * MonitorEvent. It builds the event from the accumulator it was given. Conditional policies are
 * evaluated through PolicyRuleExecutor, and a rule hit then passes through the alert-config breach
 * counting. Only after both steps does the event go to EventPublisher. preEvalChecks runs before
 * all of this and lets only immediate-evaluation policies through. For aggregate policies it also
 * requires that accumulators are cached for the service and that a hash key was supplied.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.collectors.CollectionManager;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.AlertConfig;
import com.zallador.pg.pgmen.policy.config.AlertFrequencyType;
import com.zallador.pg.pgmen.policy.config.MonitorPolicyInfo;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.webmethods.sc.LocalizedMessage;

public class ImmediateMonitorProcessor extends ImmediateEvalProcessor {
	protected MacMapHashkey	hashKey	    = null;
    protected PolicyAction  policyAction  = null;
    protected Accumulator   accum       = null;
    
	/**
	 * The null checks in the base class run before the type check. Only MonitorPolicyInfo and
	 * SlaPolicyInfo are accepted; any other type is logged and rejected with the localized
	 * message.
	 */
	public ImmediateMonitorProcessor(IPolicyInfo inPolicy, PolicyAction inAction, MacMapHashkey inKey,
			Accumulator inAccum, ServiceInvokeEvent inEvent) {
		super(inPolicy, inEvent);
		if (! infoTypeIsAcceptable(inPolicy)) {
			Object[] params = {"ImmediateMonitorProcessor", inPolicy};
			LOG_RES.logger().error("0206.0055", params);
			LocalizedMessage msg = LOG_RES.newMessage("0206.0055", params);
			throw new IllegalArgumentException(msg.getMessage());
		}
		hashKey = inKey;
		policyAction = inAction;
		accum = inAccum;
	}

	/**
	 * Publishing needs both a rule hit and the alert step's approval. A policy that is not a
	 * ConditionalPolicyInfo never reaches rule evaluation, so it never publishes.
	 */
	@Override
	public void processServiceInvokeEvent(ServiceInvokeEvent sie) {
		LOG_RES.logger().debug("0206.0046", sie);
		PolicyActionKey policyKey = new PolicyActionKey(policyInfo);
		boolean includeMe = rulesTriggerAlert();

		// Handle an alertconfig if we got one
		includeMe = alertTriggersPublish(includeMe, policyKey);			
		
		if( includeMe ) {
			MonitorEvent monEvent = new MonitorEvent(accum, sie);
			monEvent.addPolicyAttributes(policyInfo, policyKey);
			EventPublisher.inst().publish(monEvent, policyInfo);
		}
	}
	
	/**
	 * Rules are evaluated against a context built from the current accumulator.
	 */
	private boolean rulesTriggerAlert(){
		boolean rc = false;
		if(policyInfo instanceof ConditionalPolicyInfo){
			ConditionalPolicyInfo condInfo = (ConditionalPolicyInfo) policyInfo;
			PolicyRuleContext rulesetContext = new PolicyRuleContext(accum);
			PolicyRuleExecutor ruleExec 	= new PolicyRuleExecutor(condInfo, rulesetContext);
			rc = ruleExec.evaluate();
		}
		return rc;
	}
	
	/**
	 * 
	 * @param inPrevFlagValue Whether the rules thus far permit the alert
	 * @param inKey The PolicyActionKey for this work
	 * @return the final sense of whether to publish event for this work
	 */
	private boolean alertTriggersPublish(boolean inPrevFlagValue, PolicyActionKey inKey)  {
		// The step only narrows the decision: it runs only when the rules already fired and an
		// alert config exists. While the breach count is below 2, the accumulator is replaced by
		// the one CollectionManager returns, and a null result suppresses publishing. With ONCE
		// frequency, only a count of exactly 1 publishes. For example, 1 publishes, while 2 skips
		// the call and stays suppressed on later events.
		boolean rc = inPrevFlagValue;
		if(policyInfo instanceof ConditionalPolicyInfo){
			AlertedPolicyInfo alertInfo = (AlertedPolicyInfo) policyInfo;
			if(inPrevFlagValue){
				AlertConfig alertConfig = alertInfo.getAlertConfig();
				if( alertConfig != null ) {
					if( accum != null && accum.getBreachCount() < 2 ){
				        accum = CollectionManager.inst().incrementBreachCount(alertInfo, inKey, hashKey);
					}
			        if(accum == null) {
			           LOG_RES.logger().debug("0206.0015", 
			        		   					new Object[] {policyInfo.getName(), 
			        									      policyInfo.getPolicyType(), 
			        									      policyInfo.getServiceDisplayName() });
			           rc = false;
			        }
			        else if( AlertFrequencyType.ONCE == alertConfig.getFrequency() ) {
						// Only the first breach publishes
						rc = accum.getBreachCount() == 1;
					}
				}
			}
		}
		return rc;
	}
	
	/**
	 * Policies that are not evaluated immediately return false without any checks. Aggregate
	 * immediate policies throw PgMenException if the service name has no cached accumulators, or
	 * if hashKey is null, because the right accumulator can't be found without it.
	 */
	@Override
	public boolean preEvalChecks(){
		        boolean nearTimeProcessing = this.policyInfo.evaluatePolicyImmediately();
		        if(nearTimeProcessing && policyInfo.isAggregatePolicy())
		        {
		           // Verify the service has accumulators in the cache
		           // and a hash key was supplied to retrieve the proper accumulator
		           String macCacheKey = policyInfo.getServiceName();
		           boolean hasAccum = 
		              CacheManager.inst().getMetricAccumulatorCache().serviceHasAccumulators(macCacheKey);
		           if( !hasAccum ) {
		              LOG_RES.logger().error("0206.0006",
		                                     new Object[]{macCacheKey } );
		              throw new PgMenException(BUNDLE_NAME, "0206.0006",
		                    new Object[] {macCacheKey }, CLASS_LOADER);
		           }
		           if( hashKey == null ) {
		              LOG_RES.logger().error("0206.0008",
		                                     new Object[]{macCacheKey } );
		              throw new PgMenException(BUNDLE_NAME, "0206.0008",
		                    new Object[] {macCacheKey }, CLASS_LOADER);
		           }
		        }
		        return nearTimeProcessing;
	}
	
    private boolean infoTypeIsAcceptable(IPolicyInfo inInfo) {
    	return (inInfo != null 
    			&& (   inInfo instanceof MonitorPolicyInfo
    				|| inInfo instanceof SlaPolicyInfo ) );
    }
}
