package com.zallador.pg.pgmen.cache;

import com.zallador.pg.exceptions.DowntimeException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.collectors.Stat;
import com.zallador.pg.pgmen.collectors.StatPool;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.AlertConfig;
import com.zallador.pg.pgmen.policy.config.AlertFrequencyType;
import com.zallador.pg.pgmen.processors.DCProcessor;
import com.zallador.pg.pgmen.processors.ImmediateMonitorProcessor;
import com.zallador.pg.pgmen.processors.PolicyRuleContext;
import com.zallador.pg.pgmen.processors.PolicyRuleExecutor;
import com.zallador.pg.pgmen.readers.DCWorkQueue;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;

import java.util.List;
import java.util.Map;

/**
 * Interface for the {@link Accumulator} cache. Stores the service invocation performance data
 * and performs policy rule evaluation. As a result, this cache performs the logic for each of the
 * {@link ConditionalPolicyInfo} subclasses.
 * 
 * 
 */
public abstract class MetricAccumulatorCache implements CacheOperations
{

    /** The module's standard log init */
    protected static final PGLoggingResources LOG_RES               = new PGLoggingResources(
            MetricAccumulatorCache.class, PGLoggingResources.LoggingFacility.MEN_INTERVAL_MGR);

    /** The bundle name for the error resources. Extracted to reduce string literal usage and code maintenance */
    protected final String BUNDLE_NAME  = LOG_RES.bundleName();

    /** The class loader for resource retrieval */
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    /**
     * Registers the stat pool sized by the collection work queue capacity.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void open()
    {
        // The bean is looked up by name. The generic parameter is unchecked, so a queue with
        // another element type is not detected here.
        DCWorkQueue<DCProcessor> workQueue =
                (DCWorkQueue<DCProcessor>) ConfigUtil.getInstance().getBean("CollectionWorkQueue");
        // initStatFrom takes its pool from getRegisteredPool, so open must run before any stat is
        // prepared.
        StatPool.registerPool(new StatPool(workQueue.getQueueCapacity(), 500));
    }


    /**
     * Increments and returns the cluster-wide count internally in the {@link Accumulator} that has
     * a policy breach occur. Does not check for breach limit.
     * 
     * @param inLockKey service name with which to form the lock key
     * @param inMacHashkey the accumulator identifier
     * 
     * @return the updated accumulator
     * @throws PgMenException for distributed access errors
     */
    public abstract Accumulator incrementBreachCount(String inLockKey, MacMapHashkey inMacHashkey) throws PgMenException;

    /**
     * Get the active Accumulator for the policy action.
     * <p>
     * If an active accumulator does not exist, a new accumulator is created and added to the cache
     * with the provided active key, and returned.
     * 
     * @param inLockKey service name with which to form the lock key
     * @param inAction the policy action for the corresponding interval and policy group
     * @param inIntervalCount the count for the current interval
     *      
     * @return the Accumulator that tracks stats for this interval, not null
     * @throws PgMenException for signature or distributed access errors
     */
    public abstract Accumulator getActiveAccumulator(String inLockKey, PolicyAction inAction, int inIntervalCount) throws PgMenException;

    /**
     * Retrieves the accumulator based on the mac hash key.
     * 
     * @param inLockKey service name with which to form the lock key
     * @param inMacHashkey The key holding the accumulator identifier.
     * @return The Accumulator instance, or null if not found
     */
    public abstract Accumulator getAccumulator(String inLockKey, MacMapHashkey inMacHashkey) throws PgMenException;

    /**
     * Returns whether the service name has any accumulator.
     * 
     * @param inServiceName The service name.
     * @return true if service has any accumulator
     */
    public abstract boolean serviceHasAccumulators(String inServiceName) throws PgMenException;

    /**
     * Registers the accumulation object with the tracking mechanism.
     * 
     * @param inAction The action to act upon via an Accumulator in the distributed map.
     * @param inServiceNames The service names associated with the accumulator to add.
     * 
     * @throws PgMenException on error (cache or logic)
     */
    public abstract void  addAccumulator(PolicyAction inAction, List<String> inServiceNames)
            throws PgMenException;

    /**
     * Gets the list of accumulators and removes them from storage for the poller to process.
     * 
     * @param inServiceName The service name to lock in preparation for the remove.
     * @param inPolicyKeys the policies to retrieve/remove
     * @param nonBumpProcessing If true, policies will not be scheduled for the next interval period
     * @return the removed list or empty list if none found.
     * @throws PgMenException on errors (logic or distributed data access)
     */
    public abstract List<Accumulator>
            removeAccumulators(String inServiceName, List<MacMapHashkey> inPolicyKeys, boolean nonBumpProcessing)
                    throws PgMenException;

    /**
     * Removes all accumulators matching the action key from the data set.
     * 
     * @param inKey The policy action key of the accumulators to remove.
     * @return The list of removed accumulators
     * @throws PgMenException if inKey is null
     */
    public abstract List<Accumulator> removeAccumulators(PolicyActionKey inKey) throws PgMenException;

    /**
     * Applies all the events within the inEvents list to any interested {@link Accumulator}s that
     * are in the cache.
     * 
     * @param inServiceName the service the events belong to
     * @param inEvents the service invocation events
     * @throws PgMenException on errors (logic or distributed data access)
     */
    public abstract void addEventsToAccumulators(String inServiceName, List<ServiceInvokeEvent> inEvents)
            throws PgMenException;

    /**
     * Finds the accumulators for the hash key whose policy should be alerted.
     * 
     * @param inMacHashkey the accumulator identifier
     * @param inInfo the associated policy definition
     * @param inAction the associated policy action
     * @param inActionKey the associated action key
     * @return the list of alerted accumulators
     * @throws PgMenException on errors (logic or distributed data access)
     */
    public abstract List<Accumulator> findAlertedAccumulators(MacMapHashkey inMacHashkey, IPolicyInfo inInfo,
            PolicyAction inAction, PolicyActionKey inActionKey) throws PgMenException;

    /**
     * Increments the cluster-wide count of exceeded rules internally in the {@link Accumulator}.
     * Does not check for breach limit.
     * <p>
     * Use this version (which does not lock) when the accumulator has already been locked.
     * 
     * @param inLockKey service name with which to form the lock key
     * @param inMacHashkey the accumulator identifier
     * 
     * @return the updated accumulator, or null if not found
     * @throws PgMenException for distributed access errors
     */
    protected abstract Accumulator incrementBreachNoLock(String inLockKey, MacMapHashkey inMacHashkey) throws PgMenException;

    /**
     * Adds the event and stat to the accumulator if the matching policy applies, and if the
     * policy is evaluated immediately for an alerted policy, publishes an
     * {@link ImmediateMonitorProcessor} task with a copy of the accumulator.
     * 
     * @param inEvent The service event
     * @param inStat the stat prepared from the event
     * @param inMacHashkey the accumulator identifier
     * @param inAccum the accumulator to update
     * @param inPolicies the list of policies mapped to this service
     * @param inActions the policy actions of the policies
     * 
     * @throws PgMenException if inAccum is null
     */
    protected void applyEventToPolicyAccum(ServiceInvokeEvent inEvent, Stat inStat,
            MacMapHashkey inMacHashkey, Accumulator inAccum,
            List<IPolicyInfo> inPolicies, Map<IPolicyInfo, PolicyAction> inActions)
    {
        // PgMenException is unchecked, since this method does not declare it. A null accumulator
        // is both logged and thrown.
        if (inAccum == null)
        {
            LOG_RES.logger().error("0206.0007", new Object[] { inMacHashkey.getCollectionKey() });
            throw new PgMenException(BUNDLE_NAME, "0206.0007", new Object[] { inMacHashkey.getCollectionKey() }, CLASS_LOADER);
        }

        // findPolicyInfo returns null when no policy matches the key's name and type.
        // policyApplies then returns false, so policyInfo is never null inside the block below.
        IPolicyInfo policyInfo = findPolicyInfo(inPolicies, inMacHashkey);
        if (policyApplies(policyInfo, inMacHashkey, inEvent))
        {
            // The stat is added before the immediate evaluation, so that evaluation sees this
            // event.
            inAccum.add(inEvent, inStat);

            if (needToEvaluate(policyInfo, inAccum, inEvent))
            {
                // Policies that are not AlertedPolicyInfo still accumulate, but nothing is
                // published for them here.
                if (policyInfo instanceof AlertedPolicyInfo)
                {
                    AlertedPolicyInfo alertPolicyInfo = (AlertedPolicyInfo) policyInfo;
                    //accum is sent to async queue, make a copy.
                    Accumulator accCopy = new Accumulator(inAccum);
                    // If the policy has no entry in inActions, null is passed on to the processor.
                    PolicyAction policyAction = inActions.get(policyInfo);
                    ImmediateMonitorProcessor monProcTask = new ImmediateMonitorProcessor(alertPolicyInfo, policyAction, inMacHashkey, accCopy, inEvent);
                    if (LOG_RES.logger().isTraceEnabled())
                    {
                        Object[] params = {alertPolicyInfo.getName(), accCopy, inEvent.getSessionId()};
                        LOG_RES.logger().debug("0206.0037", params );
                    }
                    EventPublisher.inst().publishAsync(monProcTask);
                }
            }
            inAccum.getServiceUptime();
        }
    }

    /**
     * Matches the service key based on scope levels in policies and event and returns true if it
     * should be processed.
     * <p>
     * Following is how a policy matches the event:<br>
     * <ul>
     * <li>{@link PolicyScope#Service} always matches.
     * <li>Other scopes are matched by the collection key of the event.
     * </ul>
     * 
     * @param inInfo the ServiceRuntime policy to which the event key is checked
     * @param inMacHashkey the accumulator map hash key
     * @param inEvent the invocation being matched for applicability
     * 
     * @return true if the event matches the key (by the policy scope), false otherwise
     */
    private static boolean policyApplies(IPolicyInfo inInfo, MacMapHashkey inMacHashkey, ServiceInvokeEvent inEvent)
    {
        boolean rc = false;

        // A null policy never applies; a warning is logged with the hash key.
        if (inInfo == null)
        {
            LOG_RES.logger().warn("0206.0005", new Object[] { inMacHashkey.toString() });
        }
        else if (inInfo.getScope() == PolicyScope.Service)
        {
            // Service scope matches every event, whatever its consumer or collection key.
            rc = true;
        }
        else
        {
            // need to match by consumer/user name
            rc = eventMatchesKey(inEvent, inMacHashkey);
        }

        return rc;
    }

    /**
     * Returns true if the the event is for the corresponding accumulator represented by
     * inMacHashkey.
     * 
     * @param inEvent the invocation event
     * @param inMacHashkey the accumulator key
     * @return true if the event is interesting for the accumulator, otherwise false
     */
    private static boolean eventMatchesKey(ServiceInvokeEvent inEvent, MacMapHashkey inMacHashkey)
    {
        String keyCollKey = inMacHashkey.getCollectionKey();

        String eventCollKey = extractCollectionKey(inEvent);
        // This is an exact, case-sensitive match. For example, an event with an empty collection
        // key for service Orders matches a hash key whose collection key is "Orders".
        return keyCollKey.equals(eventCollKey);
    }

    /**
     * Gives the collection key from the event, or the event service name if the collection key is
     * null or empty.
     * 
     * @param inEvent the invocation to transform
     * @return the event's collection key, or the service name if there is none
     */
    private static String extractCollectionKey(ServiceInvokeEvent inEvent)
    {
        String returnKey = inEvent.getCollectionKey();

        // Both null and empty collection keys fall back to the service name.
        if (CollectionUtils.eitherNullOrEmpty(returnKey))
        {
            returnKey = inEvent.getServiceName();
        }
        return returnKey;
    }

    /**
     * Initialize a statistic for storage in the accumulator from the service invocation event.
     * Because we use pooled stats, prepared stat has no duration (i.e. execution time)
     * 
     * @param inEvent the service invocation event that has service stat attributes
     * @return a pooled stat with the service status and timestamp of the event
     */
    protected Stat initStatFrom(ServiceInvokeEvent inEvent)
    {
        Stat returnStat = null;

        @SuppressWarnings("unchecked")
        StatPool statPool = (StatPool) StatPool.getRegisteredPool();
        // Stats come from the pool registered in open(). Only serviceUp and timestamp are set
        // here, so no duration is recorded.
        returnStat = statPool.getFromPool();
        returnStat.setServiceUp(eventServiceIsUp(inEvent));
        returnStat.setTimestamp(inEvent.getResponseOutMillis());
        return returnStat;
    }

    /**
     * If true, currently, means the fault reason has been explicitly blocked, otherwise remains up.
     * 
     * @param inEvent The event to check
     * 
     * @return false if the event fault condition was explicitly a service block condition,
     *         otherwise return true.
     */
    protected boolean eventServiceIsUp(ServiceInvokeEvent inEvent)
    {
        // A null fault reason counts as up. Only a DowntimeException, or a subclass of it, marks
        // the service down; every other fault leaves it up.
        return !(inEvent.getFaultReason() instanceof DowntimeException);
    }

    /**
     * Find and Returns the policy info object based on the provided MacMapHashkey or null if not
     * found.
     * 
     * @param inPolicies list of policies
     * @param inMacHashkey the data containing the unique information about the policy
     * 
     * @return IPolicyInfo object if found, otherwise null
     */
    protected static IPolicyInfo findPolicyInfo(List<IPolicyInfo> inPolicies,
            MacMapHashkey inMacHashkey)
    {
        IPolicyInfo returnInfo = null;
        String keysPolicyName = inMacHashkey.getPolicyName();
        PolicyType keysPolicyType = inMacHashkey.getType();

        // A null policy list yields null, just as when no policy matches.
        if(inPolicies != null)
        {
            // The first policy matching both name and type wins. Later duplicates are ignored.
            for(IPolicyInfo p : inPolicies)
            {
                if(policyMatch(p, keysPolicyName, keysPolicyType))
                {
                    returnInfo = p;
                    break;
                }
            }
        }

        return returnInfo;
    }

    /**
     * Returns true if the policy matches the input name and type combination in MacHashkey.
     * 
     * @param inInfo The policy to verify
     * @param inPolicyName the policy name to compare
     * @param inType the policy type to compare
     * @return true if a policy name and type match the input strings
     */
    protected static boolean policyMatch(IPolicyInfo inInfo, String inPolicyName, PolicyType inType)
    {
        // The type is compared first, so the name comparison only runs for policies of the same
        // type. The name match is case-sensitive.
        return inInfo.getPolicyType() == inType && inInfo.getName().equals(inPolicyName);
    }

    /**
     * Returns true if the policy is evaluated immediately and the event's consumer belongs to the
     * accumulator.
     * 
     * @param inInfo the associate policy definition
     * @param inAccum the accumulator to check
     * @param inEvent the service invocation event
     * 
     * @return true if the policy should be evaluated now, otherwise false
     */
    protected boolean needToEvaluate( IPolicyInfo inInfo, Accumulator inAccum, ServiceInvokeEvent inEvent)
    {
        // The consumer check runs only for policies that are evaluated immediately.
        return inInfo.evaluatePolicyImmediately() && inAccum.isConsumerForAccumulator(inEvent.getConsumerName());
    }

    /**
     * Checks the hash key for validity in support of verifying the from-action with the policy
     * definition.
     * <p>
     * A key is invalid if all of its components do not match against the component set in the
     * PolicyKey, or if it is an active key.
     * 
     * @param inHashKey the current hash key for the action triggering this evaluation
     * @param inInfo the associated policy definition
     * @param inPolicyKey the associated action key
     * @return true if hash key tupel is valid, false otherwise
     */
    protected boolean verifyHashkey(MacMapHashkey inHashKey, IPolicyInfo inInfo,
            PolicyActionKey inPolicyKey)
    {
        boolean keyOk = false;

        // Checks run in this order, and the first failing one decides which trace message is
        // logged. A null key is reported with the policy key alone.
        if (inHashKey == null)
        {
            LOG_RES.logger().trace("0206.0050", new Object[] { inPolicyKey.toString() });
        }
        else if (!inHashKey.getPolicyName().equals(inInfo.getName()))
        {
            LOG_RES.logger().trace("0206.0051", new Object[] { inHashKey, inPolicyKey.toString() });
        }
        else if (inHashKey.getType() != inInfo.getPolicyType())
        {
            LOG_RES.logger().trace("0206.0052", new Object[] { inHashKey, inPolicyKey.toString() });
        }
        else if (!inHashKey.getCollectionKey().equals(inPolicyKey.getCollectionKey()))
        {
            LOG_RES.logger().trace("0206.0053", new Object[] { inHashKey, inPolicyKey.toString() });
        }
        else if (inHashKey.isActiveKey())
        {
            LOG_RES.logger().trace("0206.0054", new Object[] { inHashKey, inPolicyKey.toString() });
        }
        else
        {
            keyOk = true;
        }

        return keyOk;
    }

    /**
     * Returns true if the accumulator breaches the policy, or if the policy type does not evaluate
     * policy breaches.
     * <p>
     * For alerted policies other than performance data policies with an alert configuration, the
     * breach count is incremented while below two; for alerts sent once, only the first breach
     * returns true.
     * <p>
     * The first element of inOutAcc receives the accumulator returned by the breach count
     * increment.
     * 
     * @param inInfo The policy info holding the evaluation related data
     * @param inAccum The Accumulator with data to evaluat by the policy rules
     * @param macHashkey the accumulator identifier
     * @param inOutAcc The rc having the current accumulator and breach counter results
     * 
     * @return true if policy was breached or event if PI has no evaluation, otherwise false
     */
    protected boolean isPolicyBreached(IPolicyInfo inInfo, Accumulator inAccum, MacMapHashkey macHashkey, Accumulator[] inOutAcc)
    {
        // rc starts true, so a policy that is not a ConditionalPolicyInfo counts as breached
        // without any rule evaluation.
        boolean rc = true;

        // A null accumulator is never breached.
        if (inAccum == null)
        {
            rc = false;
            LOG_RES.logger().trace("0206.0029", new Object[] { macHashkey });
        }
        else
        {
            // these do rule evaluation
            if (inInfo instanceof ConditionalPolicyInfo)
            {
                rc = policyBreached((ConditionalPolicyInfo) inInfo, inAccum);
            }

            // Breach counting applies only to alerted policies that are not PerformanceData, and
            // only after a breach has been found.
            if (rc && inInfo instanceof AlertedPolicyInfo && notPerfDataPolicy(inInfo))
            {
                AlertedPolicyInfo alertedPolicy = (AlertedPolicyInfo) inInfo;
                AlertConfig alertConfig = alertedPolicy.getAlertConfig();
                // Without an alert configuration, the rule result stands and no count is kept.
                if (alertConfig != null)
                {
                    // The count is only incremented while it is below 2, so it never exceeds 2.
                    // Example with ONCE: the first breach goes 0 to 1 and returns true. The second
                    // goes 1 to 2 and returns false. Later breaches stay at 2 and return false.
                    // The no-lock increment requires the caller to already hold the lock for the
                    // service name. inOutAcc[0] is written only when the increment runs, so the
                    // caller must preset it and pass an array of at least one element.
                    if (inAccum != null && inAccum.getBreachCount() < 2)
                    {
                        // the breach count is only counted until it passes one
                        inAccum = inOutAcc[0] = incrementBreachNoLock(alertedPolicy.getServiceName(), macHashkey);
                    }

                    // accum is null after incremented if cache miss
                    if (inAccum == null)
                    {
                        LOG_RES.logger().trace("0206.0029", new Object[] { macHashkey });
                        rc = false;
                    }
                    else if (AlertFrequencyType.ONCE == alertConfig.getFrequency())
                    {
                        // For ONCE, only a count of exactly 1 alerts. For other frequencies, rc
                        // stays true on every breach.
                        rc = inAccum.getBreachCount() == 1;
                    }
                }
            }
        }

        return rc;
    }

    /**
     * Returns true if the policy rules are breached by the current accumulator state.
     * 
     * @param inInfo the accumulator policy
     * @param inAccum the policy accumulator, maybe partially filled which is OK
     * 
     * @return true if policy was breached, otherwise false
     */
    protected boolean policyBreached(ConditionalPolicyInfo inInfo, Accumulator inAccum)
    {
        // A new rule context and executor are built on each call, so no evaluation state carries
        // over between calls.
        PolicyRuleContext rulesetContext = new PolicyRuleContext(inAccum);
        PolicyRuleExecutor ruleExec = new PolicyRuleExecutor(inInfo, rulesetContext);
        return ruleExec.evaluate();
    }

    /**
     * Evaluates policy inInfo to see if it is not a PerfData policy type.
     * 
     * @param inInfo
     *            the policy to evaluate with specific type verification
     * 
     * @return true if policy type is not {@link PolicyType#PerformanceData}, otherwise false
     */
    protected boolean notPerfDataPolicy(IPolicyInfo inInfo)
    {
        return inInfo.getPolicyType() != PolicyType.PerformanceData;
    }

}
