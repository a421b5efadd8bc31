/*
 * Decides whether one service invoke event under a monitor or SLA policy should publish a monitor
 * event. The constructor rejects any other policy type. The base exec runs preEvalChecks first,
 * then processServiceInvokeEvent. That method evaluates the policy rules against the accumulator,
 * lets the alert configuration confirm or veto the breach, and publishes only if both pass. A
 * scoped-event policy is unwrapped one level for the type check, the rules and the event
 * attributes, while the outer info supplies the API id, the name and the breach-count key.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.collectors.BaseCollectionManager;
import com.zallador.pg.pgmen.events.IEventPublisher;
import com.zallador.pg.pgmen.events.PGMonitorEvent;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.AlertConfig;
import com.zallador.pg.pgmen.policy.config.AlertFrequencyType;
import com.zallador.pg.pgmen.policy.config.MonitorPolicyInfo;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;

/**
 * Processes monitor and SLA policies for a single service invoke event, publishing a {@link PGMonitorEvent} when the
 * policy rules are breached and the alert configuration allows it.
 */
public class ImmediateMonitorProcessor extends ImmediateEvalProcessor {

	/**
	 * Key handed to the breach counter; preEvalChecks requires it to be non-null for aggregate
	 * policies that are evaluated immediately.
	 */
	protected MacMapHashkey hashKey = null;
	/**
	 * Supplies the rule metrics and the published event's data; alertTriggersPublish may replace
	 * it with the accumulator returned by the breach counter, and a null there suppresses
	 * publishing.
	 */
	protected Accumulator   accum = null;

	/**
	 * @param inPolicy
	 *            the {@link IPolicyInfo} object to process; must be (or wrap) a monitor or SLA policy.
	 * @param inAction
	 *            the {@link PolicyAction}.
	 * @param inKey
	 * 			  hash key.
	 * @param inAccum
	 *            accumulator.
	 * @param inEvent
	 *            the event to process.
	 */
	public ImmediateMonitorProcessor(final IPolicyInfo          inPolicy,
	                                 final PolicyAction         inAction,
	                                 final MacMapHashkey        inKey,
	                                 final Accumulator          inAccum,
	                                 final ServiceInvokeEvent   inEvent) {
		// The base constructor rejects a null policy or event before this type check runs.
		super(inPolicy, inEvent);
		if (!infoTypeIsAcceptable()) {
			Object[] params = { "ImmediateMonitorProcessor", inPolicy };
			LOG_RES.logger().error("0206.0055", params);
			throw new IllegalArgumentException(LOG_RES.getLocalizedMessage("0206.0055", params));
		}
		hashKey = inKey;
		accum = inAccum;
	}

	@Override
	public void processServiceInvokeEvent(final ServiceInvokeEvent sie) {
		LOG_RES.logger().debug("0206.0046", new Object[] { sie });
		// One key, built from the outer policy info with no second part, is shared by breach
		// counting and the event attributes, so both refer to the same policy action.
		PolicyActionKey policyKey = new PolicyActionKey(policyInfo, null);
		//check rules for breach
		boolean includeMe = rulesTriggerAlert();
		//check whether the alert frequency allows publishing
		includeMe = alertTriggersPublish(includeMe, policyKey);

		if (includeMe){
			// now if so, build event
			PGMonitorEvent monEvent = new PGMonitorEvent(accum, sie);
			//add attributes
			IPolicyInfo wrapperInfo = getWrappedIPolicyInfo();
			monEvent.addPolicyAttributes(wrapperInfo, policyKey);
			// publish
			IEventPublisher.inst().publish(monEvent, wrapperInfo);
		}
	}

	private boolean rulesTriggerAlert() {
		boolean rc = false;
		//rule set, if there is one
		IPolicyInfo info = getWrappedIPolicyInfo();
		// Only conditional policies carry rules; for any other type rc stays false, and nothing is
		// published.
		if (info instanceof ConditionalPolicyInfo) {
			ConditionalPolicyInfo condInfo = (ConditionalPolicyInfo)info;
			PolicyRuleContext rulesetContext = new PolicyRuleContext(accum);
			PolicyRuleExecutor ruleExec = new PolicyRuleExecutor(condInfo, rulesetContext);
			// The rule context is built before this try, so only failures of evaluate are caught;
			// they are logged and count as no breach because rc stays false.
			try {
				rc = ruleExec.evaluate();
			} catch (Exception e) {
				LOG_RES.logger().errorStackTrace("Rule evaluation failed for policy " + policyInfo.getName(), e);
			}
		}
		return rc;
	}

	private boolean alertTriggersPublish(boolean inPrevFlagValue, PolicyActionKey inKey) {
		boolean rc = inPrevFlagValue;
		IPolicyInfo info = getWrappedIPolicyInfo();
		if (info instanceof ConditionalPolicyInfo) {
			AlertedPolicyInfo alertInfo = (AlertedPolicyInfo)info;
			if (inPrevFlagValue) {
				AlertConfig alertConfig = alertInfo.getAlertConfig();
				if (alertConfig != null) {
					// The counter is bumped only while the count is below 2; for example, a count
					// of 2 is left at 2, so with ONCE frequency every later breach gives rc false.
					if (accum != null && accum.getBreachCount() < 2) {
						accum = BaseCollectionManager.inst().incrementBreachCount(policyInfo.getApiId(), inKey, hashKey);
					}
					if (accum == null) {
						LOG_RES.logger().debug("0206.0015", new Object[] { policyInfo.getName(), policyInfo.getPolicyType(), policyInfo.getApiName() });
						rc = false;
					} else {
						// alert only on the first breach
						if (AlertFrequencyType.ONCE == alertConfig.getFrequency()) {
							// For frequencies other than ONCE, the rule result passes through
							// unchanged.
							rc = accum.getBreachCount() == 1;
						}
					}
				}
			}
		}
		return rc;
	}

	/**
	 * Checks that aggregate policies evaluated immediately have accumulators and a hash key.
	 */
	@Override
	public boolean preEvalChecks() {
		// A policy that is not evaluated immediately returns false, so exec skips processing
		// without an error.
		boolean nearTimeProcessing = policyInfo.evaluatePolicyImmediately();
		if (nearTimeProcessing && policyInfo.isAggregatePolicy()) {
			String macCacheKey = policyInfo.getApiId();
			boolean hasAccum = BaseCacheManager.inst().getMetricAccumulatorCache().serviceHasAccumulators(macCacheKey);
			if (!hasAccum) {
				LOG_RES.logger().error("0206.0006", new Object[] { macCacheKey });
				throw IExceptionProvider.inst().getException(null, getBundleName(), "0206.0006", new Object[] { macCacheKey }, CLASS_LOADER);
			}
			if (hashKey == null) {
				LOG_RES.logger().error("0206.0008", new Object[] { macCacheKey });
				throw IExceptionProvider.inst().getException(null, getBundleName(), "0206.0008", new Object[] { macCacheKey }, CLASS_LOADER);
			}
		}
		return nearTimeProcessing;
	}

	private boolean infoTypeIsAcceptable() {
		IPolicyInfo info = getWrappedIPolicyInfo();
		return info != null && (info instanceof MonitorPolicyInfo || info instanceof SlaPolicyInfo);
	}

	private IPolicyInfo getWrappedIPolicyInfo() {
		IPolicyInfo info = policyInfo;
		// Only one level of wrapping is removed.
		if (policyInfo instanceof ScopedEventPolicyInfo) {
			info = ((ScopedEventPolicyInfo)policyInfo).getWrappedPolicyInfo();
		}
		return info;
	}
}
