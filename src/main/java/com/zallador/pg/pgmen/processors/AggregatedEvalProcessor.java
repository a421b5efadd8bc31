/*
 * Base for processors that evaluate a single registered policy action. exec runs preEvalChecks,
 * which loads the action and policy for the key given at construction, checks them and the
 * service's accumulators, and picks the previous inactive accumulator hash key. exec then asks the
 * metric accumulator cache for the alerted accumulators and passes each to the subclass's
 * processAccumulator. The fields filled by preEvalChecks are shared state that processAccumulator
 * reads, valid only after a successful check in the same run.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.webmethods.sc.LocalizedMessage;

import java.util.List;

public abstract class AggregatedEvalProcessor extends DCProcessor {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(AggregatedEvalProcessor.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	
	/**
	 * Fixed at construction; the other three fields are reloaded on every preEvalChecks call.
	 */
	protected PolicyActionKey _actionKey = null;
	protected MacMapHashkey _hashKey = null;
	protected PolicyAction _policyAction = null;
	protected IPolicyInfo _policyInfo = null;
	
	public AggregatedEvalProcessor(PolicyActionKey inActionKey) throws IllegalArgumentException{
		super();
		// Every lookup depends on the key, so null is logged and rejected at once with a localized
		// IllegalArgumentException.
		if(inActionKey == null){
			LOG_RES.logger().error("0206.0016");
			LocalizedMessage msg = LOG_RES.newMessage("0206.0016");
			throw new IllegalArgumentException(msg.getMessage());
		}
		_actionKey = inActionKey;
	}
	
	public abstract void processAccumulator(Accumulator acc);
	
	@Override
	protected void exec() throws Exception {
		if(preEvalChecks()){
			// The search uses the hash key and objects just loaded by preEvalChecks; if no
			// inactive key was found, null is passed after only a warning.
			List<Accumulator> accsToSend = CacheManager.inst().getMetricAccumulatorCache().findAlertedAccumulators(_hashKey,_policyInfo,_policyAction,_actionKey);
			if(LOG_RES.logger().isTraceEnabled()){
				Object[] params = {accsToSend};
				 LOG_RES.logger().trace("0206.0032",params);
			}
			Accumulator acc = null;
			// Accumulators are handed over one by one in list order; an exception from
			// processAccumulator ends the loop.
			for(int idx=0; idx <accsToSend.size(); idx++){
				acc = accsToSend.get(idx);
				processAccumulator(acc);				
			}
		 }	
	}
	/**
	 * Returns false only when no policy is registered for the key; a policy without an action, or
	 * a service without accumulators, throws PgMenException instead.
	 */
	public boolean preEvalChecks(){
		_policyAction = lookupAction(_actionKey);
		_policyInfo = lookupInfo(_actionKey);
		if(_policyInfo == null){
			Object[] params = {_actionKey};
			 LOG_RES.logger().debug("0206.0004",params);
			/* No policy registered for this action key; nothing to evaluate */
			return false;
		}	
		// A policy with no registered action is an error and throws PgMenException.
		if(badCombination(_policyAction,_policyInfo)){
			Object[] params = {_actionKey};
			LOG_RES.logger().error("0206.0003",params);
			throw new PgMenException(BUNDLE_NAME,"0206.0003",params, CLASS_LOADER);
		}		
		// Throws when the action's service has no accumulators, so exec never searches for a
		// service that has none.
		checkAccumulatorForServiceName(_policyAction.getServiceName());
		/* Get Hash key for accumulator Search */
		_hashKey = getInactiveHaskKey(_policyAction);
		return true;
	}

	private static PolicyAction lookupAction(PolicyActionKey inKey){
		return CacheManager.inst().getIntervalNotificationCache().getRegisteredAction(inKey);
	}
	
	private static IPolicyInfo lookupInfo(PolicyActionKey inKey){
		return PgMenPolicyManager.inst().getPolicyInfo(inKey); 
	}
	
	private static boolean badCombination(PolicyAction inAction, IPolicyInfo inInfo){
		return (inAction == null && inInfo != null);
	}
	
	private void checkAccumulatorForServiceName(String inName){
		boolean hasAccum = CacheManager.inst().getMetricAccumulatorCache().serviceHasAccumulators(inName);
		if(!hasAccum){
			 Object[] params = {inName};
			 LOG_RES.logger().error("0206.0006", params);
			throw new PgMenException(BUNDLE_NAME,"0206.0006",params, CLASS_LOADER);
		}
	}
	
	/**
	 * Takes the action's current hash key and asks for the previous inactive one; a null or
	 * still-active result only logs a warning and is returned anyway.
	 */
	private MacMapHashkey getInactiveHaskKey(PolicyAction inAction){
		MacMapHashkey returnKey = inAction.getMacHashKey();
		returnKey = MacMapHashkey.getPreviousInactiveKey(returnKey);
		if(returnKey == null ||  returnKey.isActiveKey() ) {
			boolean isActive = (returnKey==null)?false:returnKey.isActiveKey();
			Object[] params = {inAction.getIncCacheKey(),inAction.getMacHashKey(),Boolean.valueOf(isActive)};
			LOG_RES.logger().warn("0206.0036",params);
		}		
		return returnKey;
	}
}
