/*
 * Decides whether a request may pass one conditional policy of a service. Each check first looks
 * up the accumulator for the service, the policy action and the current interval, and swaps the
 * thread context class loader for that lookup. It then copies the policy's rules with each
 * threshold lowered by one and has the rule executor evaluate the copy against that accumulator. A
 * matched rule rejects the request, and so does a missing accumulator. Each check overwrites the
 * stored rejection details, so getRejectionDetails reflects only the latest call.
 */
package com.zallador.pg.pgmen.policy;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.policy.config.AlertConfig;
import com.zallador.pg.pgmen.policy.config.MonitorPolicyInfo;
import com.zallador.pg.pgmen.policy.config.PolicyRuleConfig;
import com.zallador.pg.pgmen.policy.config.PolicyRulesConfig;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.pgmen.processors.PolicyRuleContext;
import com.zallador.pg.pgmen.processors.PolicyRuleExecutor;
import com.zallador.pg.pgmen.util.PolicyActionUtil;
import com.zallador.pg.utils.CollectionUtils;

import java.util.List;

public class PolicyEnforcer implements IPolicyEnforcer
{

    private static final long serialVersionUID = 1L;

    /**
     * Logging resources shared by all enforcers; message keys such as "0202.0005" are resolved
     * through them.
     */
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().
            getLoggingProvider().getLoggingResources(PolicyEnforcer.class, ILoggerProvider.LoggingFacility.MEN);
    //-------------------------------

    protected final transient ClassLoader CLASS_LOADER = LOG_RES.loader();

    /**
     * The policy unwrapped into its conditional form; rules, rejection code, policy type and name
     * are read from here.
     */
    private ConditionalPolicyInfo policyInfo;
    /**
     * The policy exactly as passed in; the service id and display name are read from here.
     */
    private IPolicyInfo policy;
    /**
     * Built once in the constructor and passed to the accumulator cache on every check.
     */
    private PolicyAction policyAction;
    /**
     * Null until the first check, and null again after any check that passes.
     */
    private RejectionDetails rejectionDetails;

    public PolicyEnforcer(IPolicyInfo inPolicyInfo, String inCollectionKey)
    {
        // This null check must come first, because every later step dereferences the policy.
        if (inPolicyInfo == null)
        {
            LOG_RES.logger().error("0202.0004");
            throw new IllegalArgumentException(LOG_RES.getLocalizedMessage("0202.0004"));
        }

        /**
         * Keep the policy as given and its unwrapped conditional form
         */
        this.policy = inPolicyInfo;
        // The unwrapped policy must be a ConditionalPolicyInfo, or this cast throws
        // ClassCastException.
        this.policyInfo = (ConditionalPolicyInfo) BaseConfigManager.getWrappedIPolicyInfo(inPolicyInfo);

        /**
         * Check the Service Name for this policy
         */
        String serviceName = this.policy.getApiId();
        // A null or empty service id is rejected, and that id is logged and placed in the
        // exception message.
        if (CollectionUtils.eitherNullOrEmpty(serviceName))
        {
            Object[] params =
            {
                serviceName
            };
            LOG_RES.logger().error("0202.0003", params);
            throw new IllegalArgumentException(LOG_RES.getLocalizedMessage("0202.0003", params));
        }
        /**
         * Check the general structure of this PolicyInfo
         */
        PolicyActionUtil.checkPolicyInfo(this.policy);

        // Built only after all validation above has passed.
        this.policyAction = new PolicyAction(this.policy, inCollectionKey);
        this.rejectionDetails = null;
    }//-------------------------------


    @Override
    public boolean requestCanProceed()
    {
        // Starts as a rejection, so a missing accumulator yields false.
        boolean rc = false;

        Accumulator accum = this.lookUpCurrentAccumulator();
        if (accum == null)
        {
            //no accumulator found
            Object[] params =
            {
                this.getServiceDisplayName(), this.getPolicyName()
            };
            // A missing accumulator is only logged here; the request is still rejected, and
            // rejection details are built below.
            LOG_RES.logger().error("0202.0005", params);
        }
        else
        {
            rc = this.policyAllowsRequest(accum);
        }
        // Runs on both outcomes: a pass clears earlier details and a rejection replaces them.
        this.rejectionDetails = this.prepRejectionDetails(rc);

        return rc;
    }//-------------------------------


    protected String getBundleName()
    {
        return LOG_RES.bundleName();
    }//-------------------------------


    /**
     * A consumer the accumulator does not cover lets the request through without evaluating the
     * rules; an empty consumer name only skips the consumer check. A missing accumulator still rejects.
     */
    @Override
    public boolean requestCanProceed(String inConsumerName)
    {
        boolean rc = false;

        Accumulator accum = this.lookUpCurrentAccumulator();
        if (accum == null)
        {
            //no accumulator found
            Object[] params =
            {
                this.getServiceDisplayName(), this.getPolicyName()
            };
            LOG_RES.logger().error("0202.0005", params);
        }
        else if (this.needToCheckPolicy(inConsumerName, accum))
        {
            rc = this.policyAllowsRequest(accum);
        }
        else
        {
            rc = true;
        }
        this.rejectionDetails = this.prepRejectionDetails(rc);

        return rc;
    }//-------------------------------


    private RejectionDetails prepRejectionDetails(boolean inResult)
    {
        // The policy must also be an AlertedPolicyInfo; the cast and the alert config read happen
        // even when the request passed, though only a rejection uses them.
        AlertedPolicyInfo alertedPolicy = (AlertedPolicyInfo) this.policyInfo;
        AlertConfig alertConfig = alertedPolicy.getAlertConfig();
        return (inResult ? null :
                new RejectionDetails(this.getServiceDisplayName(), this.getPolicyName(), this.policyAction.getCollectionKey(), this.getFailureCode(), alertConfig.getAlertMessage()));
    }//-------------------------------


    /**
     * Returns true exactly when the rules must be evaluated.
     */
    private boolean needToCheckPolicy(String inConsumerName, Accumulator inAccum)
    {
        return this.accumIncludesConsumer(inConsumerName, inAccum);
    }//-------------------------------


    private boolean accumIncludesConsumer(String inConsumerName, Accumulator inAccum)
    {
        boolean rc = true;

        // A null or empty consumer leaves rc true, so the rules are evaluated rather than skipped.
        if (CollectionUtils.neitherNullNorEmpty(inConsumerName))
        {
            rc = inAccum.isApplicationForAccumulator(inConsumerName);
        }

        return rc;
    }//-------------------------------------------------


    /**
     * Evaluates the accumulator against the policy rules, with each rule value lowered by one.
     *
     * @param inAccum the accumulator of the current interval
     * @return true if no rule is met and the request may proceed
     */
    private boolean policyAllowsRequest(Accumulator inAccum)
    {

        // The rules come from a fresh copy with lowered thresholds; this.policyInfo itself is
        // never modified.
        ConditionalPolicyInfo updInfo = this.tweakInfoCount();

        //Process Rules
        PolicyRuleContext rulesetContext = new PolicyRuleContext(inAccum);
        PolicyRuleExecutor ruleExec = new PolicyRuleExecutor(updInfo, rulesetContext);
        // evaluate() returning true means a rule matched, and that is inverted into a rejection.
        // For example, a stored value "5" is evaluated as 4.
        return !ruleExec.evaluate();

    }//-------------------------------------------------


    @Override
    public RejectionDetails getRejectionDetails()
    {
        return this.rejectionDetails;
    }//-------------------------------


    private Accumulator lookUpCurrentAccumulator()
    {
        Accumulator returnAccum = null;

        //save the current context classloader
        ClassLoader oldTccl = Thread.currentThread().getContextClassLoader();
        try
        {
            // The loader of this object's class becomes the context loader, so the cache lookup
            // resolves classes against it.
            ClassLoader myLoader = this.getClass().getClassLoader();
            LOG_RES.logger().debug("0201.0028",
                    new Object[]
                    {
                        myLoader
                    });

            //explicity set the context classloader to be our classloader. 
            Thread.currentThread().setContextClassLoader(myLoader);

            //now do the needed lookup.
            returnAccum = this.lookUpAccumDetails();
        }
        finally
        {
            //no matter what happens, set the context classloader back to what it was before.
            LOG_RES.logger().debug("0201.0033", new Object[]
            {
                (oldTccl == null ? null : oldTccl.getClass().getName())
            });
            // Restored in finally, so an exception from the lookup cannot leave the thread with
            // the swapped loader.
            Thread.currentThread().setContextClassLoader(oldTccl);
        }

        return returnAccum;
    }//------------------------------------


    private Accumulator lookUpAccumDetails()
    {
        // The interval is read at call time, so two checks on either side of an interval change
        // may see different accumulators.
        int currentInterval = BaseCacheManager.inst().getControlCache().getCurrentInterval();
        // Keyed by the service id, not the display name, together with the policy action and the
        // interval.
        return BaseCacheManager.inst().getMetricAccumulatorCache().getActiveAccumulator(this.getServiceName(), this.policyAction, currentInterval);
    }//-------------------------------


    private ConditionalPolicyInfo tweakInfoCount()
    {

        // Only a bare policy with the same name and type is built here; the rules are attached
        // below.
        ConditionalPolicyInfo returnInfo = this.clonePolicyInfo();

        PolicyRulesConfig oldRulesConfig = this.policyInfo.getRules();
        PolicyRulesConfig newRulesConfig = new PolicyRulesConfig();
        // With no rules config, an empty rules config is attached instead.
        if (oldRulesConfig != null)
        {
            List<PolicyRuleConfig> oldRuleList = oldRulesConfig.getRuleList();

            for (PolicyRuleConfig oldRule : oldRuleList)
            {
                PolicyRuleConfig newRule = new PolicyRuleConfig();
                newRule.setOperator(oldRule.getOperator());
                newRule.setReading(oldRule.getReading());
                String oldValueString = oldRule.getValue();

                // Decimal strings are accepted. A non-numeric string makes Float.valueOf throw
                // NumberFormatException, and the whole check fails with it.
                Float oldValueFloat = Float.valueOf(oldValueString);

                // Truncates toward zero: "2.7" becomes 2, giving the new value "1", while "0.5"
                // becomes 0.
                int oldValue = oldValueFloat.intValue();
                // For values below 1, setValue is not called, so the new rule keeps whatever value
                // a fresh PolicyRuleConfig has.
                if (oldValue >= 1)
                {
                    newRule.setValue(String.valueOf(oldValue - 1));
                }
                newRulesConfig.addRule(newRule);
            }
        }

        // clonePolicyInfo returns null for types other than MonitorAlert and SlaAlert; the rules
        // built above are then dropped and null is returned.
        if (null != returnInfo)
        {
            returnInfo.setRules(newRulesConfig);
        }

        return returnInfo;
    }//-------------------------------


    private ConditionalPolicyInfo clonePolicyInfo()
    {
        ConditionalPolicyInfo returnInfo = null;

        switch (this.policyInfo.getPolicyType())
        {
            case MonitorAlert:
                returnInfo = new MonitorPolicyInfo(this.getPolicyName(), PolicyType.MonitorAlert);
                break;
            case SlaAlert:
                returnInfo = new SlaPolicyInfo(this.getPolicyName(), PolicyType.SlaAlert);
                break;
            default:
                break;
        }

        return returnInfo;
    }//-------------------------------


    @Override
    public String getServiceName()
    {
        // The id from the policy as given, used for the accumulator lookup and by the gateway to
        // match enforcers.
        return this.policy.getApiId();
    }//-------------------------------


    public String getServiceDisplayName()
    {
        // The human-readable name, used in log messages and in rejection details.
        return this.policy.getApiName();
    }//-------------------------------

    @Override
    public String getPolicyName()
    {
        return this.policyInfo.getName();
    }//-------------------------------


    @Override
    public ConditionalPolicyInfo getPolicyInfo()
    {
        return this.policyInfo;
    }//-------------------------------


    @Override
    public String getFailureCode()
    {
        // A null policyInfo yields null instead of an exception.
        return this.policyInfo == null ? null : this.policyInfo.getRejectionCode();

    }//-------------------------------


}//EOC
