package com.zallador.pg.pgmen.policy;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.policy.config.MonitorPolicyInfo;
import com.zallador.pg.pgmen.policy.config.PolicyRuleConfig;
import com.zallador.pg.pgmen.policy.config.PolicyRulesConfig;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.pgmen.processors.PolicyRuleContext;
import com.zallador.pg.pgmen.processors.PolicyRuleExecutor;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

/**
 * Concrete implementation of IPolicyEnforcer interface.
 * <p>
 * An enforcer is tied to a single policy, and will report back whether the service that the policy applies to is allowed
 * to proceed based on the policy criteria.
 *
 */
public class PolicyEnforcer implements IPolicyEnforcer {
	/**
	 * The enforcer keeps the rejection details of its last check, so each check overwrites what
	 * the previous one reported.
	 */
	private static final long serialVersionUID = 1L;

	/** Need logging resources */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyEnforcer.class, 
				PGLoggingResources.LoggingFacility.MEN);
	/** Name of resource bundle */
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	/** ClassLoader to use when creating exceptions locale-specific messages */
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();	
	
	/** Policy info of interest to this enforcer */
	private ConditionalPolicyInfo policyInfo;
	/** Associated policy action */
	private PolicyAction policyAction;
	/** Details about the result of the last request check */
	private RejectionDetails rejectionDetails;
	
	/**
	 * Constructor
	 * @param inPolicyInfo policy in which caller is interested (MUST not be null)
	 * @param inCollectionKey dynamic key which further drives collection of metrics (values may be null)
	 */
	public PolicyEnforcer(ConditionalPolicyInfo inPolicyInfo, String inCollectionKey) {
		// Checked first because getServiceName reads policyInfo and would fail on null.
		if (inPolicyInfo == null) {
			LocalizedMessage msg = LOG_RES.newMessage("0202.0004");
			LOG_RES.logger().error("0202.0004");
			throw new IllegalArgumentException(msg.toString());
		}
		
		// Must be assigned before getServiceName is called, since that call reads this field.
		this.policyInfo = inPolicyInfo;
		String serviceName = getServiceName();
		if (CollectionUtils.eitherNullOrEmpty(serviceName)) {
			Object[] params = { serviceName };
			LocalizedMessage msg = LOG_RES.newMessage("0202.0003", params);
			LOG_RES.logger().error("0202.0003", params);
			throw new IllegalArgumentException(msg.toString());			
		}
		
		// The action is built only once both the policy and its service name have passed the
		// checks. It carries the collection key used to find the accumulator.
		this.policyAction = new PolicyAction(policyInfo, inCollectionKey);
		this.rejectionDetails = null;
		return;
	}

	/**
	 * Determine whether there are any reasons for a request to be allowed to proceed. 
	 * <p>
	 * Similar to {@link #requestCanProceed(String)} except that it does not check consumer agreement.
	 * 
	 * @return whether the service is allowed to proceed
	 */	
	@Override
	public boolean requestCanProceed() {
		boolean rc = false;
		
		// With no accumulator for the current interval, the request is refused and the error
		// logged instead of the rules being evaluated.
		Accumulator accum = lookUpCurrentAccumulator();
		if (accum == null) {
			Object[] params = { getServiceDisplayName(), getPolicyName() };
			LOG_RES.logger().error("0202.0005", params);
		} else {
			rc = policyAllowsRequest(accum);
		}
		
		// Recomputed on every call: null when allowed, otherwise details for this policy. Those
		// details need a non-empty rejection code on the policy, or the RejectionDetails
		// constructor throws.
		rejectionDetails = prepRejectionDetails(rc);
		return rc;
	}	

	/**
	 * Determine whether there are any reasons NOT to allow a request to proceed. 
	 * <p>
	 * The request may be denied due to the configuration of the policy itself, or of
	 * SLA consumer agreements if applicable.
	 * <p>
	 * Some examples of situations where the request will NOT be allowed to proceed:
	 * <ul>
	 * <li>the service's overall request traffic within the current collection interval is too high according to policy</li>
	 * <li>the consumer's overall request traffic is too high according to their SLA agreement</li>
	 * <li>the consumer's request quantity for the current event within the current collection interval is too high</li>
	 * </ul>
	 * 
	 * @param inConsumerName consumer name if known; null to disable consumer-specific checks
	 * @return whether the service is allowed to proceed
	 */	
	@Override
	public boolean requestCanProceed(String inConsumerName) {
		// A consumer this accumulator does not cover skips rule evaluation and allows the request;
		// a null or empty consumer name only skips the consumer check. A missing accumulator still refuses it.
		boolean rc = false;
		
		Accumulator accum = lookUpCurrentAccumulator();
		if (accum == null) {
			Object[] params = { getServiceDisplayName(), getPolicyName() };
			LOG_RES.logger().error("0202.0005", params);
		} else if (needToCheckPolicy(inConsumerName, accum)) {
			// do the metric comparisons
			rc = policyAllowsRequest(accum);
		} else {
			// nothing to check; no objection to anything
			rc = true;
		}
		
		rejectionDetails = prepRejectionDetails(rc);
		return rc;
	}
	
	private RejectionDetails prepRejectionDetails(boolean inResult) {
		return (inResult ? null : new RejectionDetails(getServiceDisplayName(), 
					getPolicyName(), 
					policyAction.getCollectionKey(), 
					getFailureCode()));
	}
	
	private boolean needToCheckPolicy(String inConsumerName, Accumulator inAccum) {
		return accumIncludesConsumer(inConsumerName, inAccum);
	}
	
	/**
	 * Returns true for a null or empty consumer name; otherwise the accumulator decides whether it
	 * covers that consumer.
	 */
	private boolean accumIncludesConsumer(String inConsumerName, Accumulator inAccum) {
		boolean rc = true;
		if (CollectionUtils.neitherNullNorEmpty(inConsumerName)) {
			rc = inAccum.isConsumerForAccumulator(inConsumerName);
		}
		return rc;
	}
	
	private boolean policyAllowsRequest(Accumulator inAccum) {
		// Rules run against a copy with lowered thresholds, so the stored policy keeps its
		// configured values.
		ConditionalPolicyInfo updInfo = tweakInfoCount();
		PolicyRuleContext rulesetContext = new PolicyRuleContext(inAccum);
		PolicyRuleExecutor ruleExec = new PolicyRuleExecutor(updInfo, rulesetContext);
		
		// Note that the policy appears to be violated if the evaluation succeeded; otherwise no rule was violated
		return (!(ruleExec.evaluate()));		
	}

	/**
	 * If the most recent requestCanProceed call did <b>not</b> allow the invocation to proceed,
	 * then this method will return details of why the request was denied.
	 * <p>
	 * In particular, will return details on the <b>first</b> constraint violated, via which the request
	 * was denied.
	 * 
	 * @return details of rejection (null if no rejection occurred, or if requestCanProceed() has not
	 * 		   yet been called)
	 */
	@Override
	public RejectionDetails getRejectionDetails() {
		return rejectionDetails;
	}
	
	/**
	 * The thread's context class loader is switched to this class's loader for the lookup and
	 * restored in finally, even when the lookup throws.
	 */
	private Accumulator lookUpCurrentAccumulator() {
		Accumulator returnAccum = null;
		
		// switch to our classloader while getting the details
		ClassLoader oldTccl = Thread.currentThread().getContextClassLoader();
		try {
			ClassLoader myLoader = this.getClass().getClassLoader();			
			LOG_RES.logger().debug("0201.0028", 
						new Object[] { myLoader });
			Thread.currentThread().setContextClassLoader(myLoader);
			returnAccum = lookUpAccumDetails();
		} finally {
			LOG_RES.logger().debug("0201.0033", 
					new Object[] { (oldTccl == null ? null : oldTccl.getClass().getName()) });
			Thread.currentThread().setContextClassLoader(oldTccl);
		}		
		return returnAccum;
	}
	
	private Accumulator lookUpAccumDetails() {
		// The interval is read first so that the accumulator fetched belongs to the current
		// collection interval.
		int currentInterval = CacheManager.inst().getControlCache().getCurrentInterval();
		Accumulator returnAccum = null;

		returnAccum = CacheManager.inst().getMetricAccumulatorCache().
					getActiveAccumulator(getServiceName(), policyAction, currentInterval);
		return returnAccum;
	}
	
	/**
	 * Builds a copy of the rules with each threshold truncated to an integer and lowered by one,
	 * e.g. "10" becomes "9" and "2.7" becomes "1". Operator and reading are copied unchanged.
	 */
	private ConditionalPolicyInfo tweakInfoCount() {
		ConditionalPolicyInfo returnInfo = clonePolicyInfo();
		PolicyRulesConfig oldRulesConfig = policyInfo.getRules();
		PolicyRulesConfig newRulesConfig = new PolicyRulesConfig();		
		
		if (oldRulesConfig != null) {
			for (PolicyRuleConfig oldRule : oldRulesConfig.getRuleset()) {
				PolicyRuleConfig newRule = new PolicyRuleConfig();
				newRule.setOperator(oldRule.getOperator());
				newRule.setReading(oldRule.getReading());
				
				String oldValueString = oldRule.getValue();
				// A rule value that is not a number makes parseFloat throw, and the exception
				// propagates out of requestCanProceed.
				Float parseFloat = Float.parseFloat(oldValueString);
				int oldValue = parseFloat.intValue();
				// Values that truncate below 1, such as "0.5" giving 0, are not set on the copied
				// rule.
				if (oldValue >= 1) {
					String newValue = String.valueOf(oldValue-1);	// decrement count by 1
					newRule.setValue(newValue);
				}
				
				newRulesConfig.addRule(newRule);
			}
		}
		returnInfo.setRules(newRulesConfig);
		
		return returnInfo;
	}
	
	/**
	 * Need to create a clone because some of the attributes of ConditionalPolicyInfo
	 * cannot be set explicitly after initialization or updated either.
	 * If any such methods are added in the future, they should be added here too.
	 */
	private ConditionalPolicyInfo clonePolicyInfo() {
		// Only MonitorAlert and SlaAlert produce a copy, carrying just name, service name and
		// type; any other type yields null.
		ConditionalPolicyInfo returnInfo = null;
		switch (policyInfo.getPolicyType()) {
			case MonitorAlert:
				returnInfo = new MonitorPolicyInfo(getPolicyName(), getServiceName(), PolicyType.MonitorAlert);
				break;
			case SlaAlert:
				returnInfo = new SlaPolicyInfo(getPolicyName(), getServiceName(), PolicyType.SlaAlert);
				break;
			default:
				break;
		}
		
		return returnInfo;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getServiceName() {
		return policyInfo.getServiceName();
	}
	
	/**
	 * @return the display name of the (single) service for which this enforcer applies
	 */
	public String getServiceDisplayName() {
		return policyInfo.getServiceDisplayName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPolicyName() {
		return policyInfo.getName();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConditionalPolicyInfo getPolicyInfo() {
		return policyInfo;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getFailureCode() {
		// The constructor rejects a null policy, so this returns the policy's rejection code,
		// which may itself be null or empty.
		return (policyInfo == null ? null : policyInfo.getRejectionCode());
	}
	
}

/* end of file */
