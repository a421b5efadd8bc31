package com.zallador.pg.pgmen.processors;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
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

/** Processor used to evaluate aggregated policy actions against collected alert data.
 * 
 * This class collects the data common to the various {@link IPolicyInfo} types and performs
 * common pre-evaluation checks.  This processor complements the data aggregation implemented 
 * by {@link Accumulator}.
 */
public abstract class AggregatedEvalProcessor extends DCProcessor {
    
    // static data
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(AggregatedEvalProcessor.class, 
                                                                               ILoggerProvider.LoggingFacility.MEN_PROCESSORS);
    /**
     * Same loader as LOG_RES, handed to PgMenException so localized messages resolve from this
     * bundle.
     */
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    // Instance information
    protected PolicyActionKey _actionKey = null;
    protected MacMapHashkey _hashKey = null;
    protected PolicyAction _policyAction = null;
    protected IPolicyInfo _policyInfo = null;
    
    /** Constructor
     * @param inActionKey the alert action key to invoke
     * @throws IllegalArgumentException 
     */
    public AggregatedEvalProcessor(final PolicyActionKey inActionKey) throws IllegalArgumentException {
        // Rejected up front because the lookups dereference the key, e.g. lookupInfo calls
        // getScope on it.
        if (inActionKey == null) {
            LOG_RES.logger().error("0206.0016");
            LocalizedMessage msg = LOG_RES.newMessage("0206.0016");
            throw new IllegalArgumentException(msg.getMessage());
        }
        _actionKey = inActionKey;
    }
    
    protected String getBundleName() {
        return LOG_RES.bundleName();
    }
    
    /** process each accumulator collected by this evaluation
     * @param acc the accumulator to process
     */
    public abstract void processAccumulator(final Accumulator acc);
    
    /* (non-Javadoc)
     * @see com.zallador.pg.pgmen.processors.DCProcessor#exec()
     */
    @Override
    protected void exec() throws Exception {
        // Nothing is evaluated when the checks return false. The checks can also throw, which
        // aborts exec before any accumulator is read.
        if (preEvalChecks()) {
            // find accumulators that are still alertworthy, AKA exceeding threshold(s)
            List<Accumulator> accsToSend = CacheManager.instance().getMetricAccumulatorCache().findAlertedAccumulators(
                                                            _hashKey, _policyInfo, _policyAction, _actionKey);
            if (LOG_RES.logger().isTraceEnabled()) {
                LOG_RES.logger().trace("0206.0032", new Object[] { accsToSend });
            }
    
            // for each alertable accumulator, just report the data to the caller.
            for (Accumulator accumulator : accsToSend) {
                // Accumulators are processed in the order the cache returns them. Each call may
                // publish independently.
                processAccumulator(accumulator);
            }
        }
    }
    
    /**
     * Fills _policyAction, _policyInfo and then _hashKey, in that order. Returns false only when
     * no policy info exists, and throws PgMenException for a bad action/info pair or when the
     * service has no accumulators. Overrides call this first and rely on those fields being set.
     */
    public boolean preEvalChecks() {
        // basic argument checks
        _policyAction = lookupAction(_actionKey);
        _policyInfo = lookupInfo(_actionKey);
        if (_policyInfo == null) {
            // no policy info means there isn't anything to report
            LOG_RES.logger().debug("0206.0004", new Object[] { _actionKey });
            return false;
        } else if (badCombination(_policyAction, _policyInfo)) {
            Object[] params = new Object[] { _actionKey };
            LOG_RES.logger().error("0206.0003", params);
            throw new PgMenException(getBundleName(), "0206.0003", params, CLASS_LOADER);
        }
        
        // ensure there is relevant accumulator data for this service
        checkAccumulatorForServiceName(_policyAction.getServiceName());
        
        // processing works on the data of the previous alert period, so use its (inactive) hash key
        _hashKey = getInactiveHaskKey(_policyAction);
        
        return true;
    }
    
    /** retrieve this processor's assigned {@link PolicyAction}
     * @param inKey the key to use
     * @return PolicyAction null if no policy is found for the key
     */
    private static PolicyAction lookupAction(final PolicyActionKey inKey) {
        // Returns null when the key has no registered action.
        return CacheManager.instance().getIntervalNotificationCache().getRegisteredAction(inKey); 
    }
    
    /** retrieve the {@link IPolicyInfo} associated with this processor
     * @param inKey the policy key to use
     * @return IPolicyInfo or null if no policy info is found
     */
    private static IPolicyInfo lookupInfo(final PolicyActionKey inKey) {
        return PgMenPolicyManager.inst().getPolicyInfo(inKey, inKey.getScope());
    }
    
     /** check the validity of a policy action and policy info combination.
     * @param inAction the policy action
     * @param inInfo the policy info
     * @return boolean true on bad combination
     */
    private static boolean badCombination(final PolicyAction inAction, 
                                                   final IPolicyInfo inInfo) {
        // True for a missing action paired with any info. A null info never reaches
        // here because the caller returns first.
        return (inAction == null && inInfo != null);
    }
    
    /** re-check on the service identifier. Accumulators *should* exist at this point
     * @param inName the service name
     */
    private void checkAccumulatorForServiceName(final String inName) {
        boolean hasAccum = CacheManager.instance().getMetricAccumulatorCache().serviceHasAccumulators(inName);
        // Accumulators are expected to exist by now, so their absence is treated as an error
        // rather than an empty result.
        if (!hasAccum) {
            Object[] params = new Object[] { inName };
            LOG_RES.logger().error("0206.0006", params);
            throw new PgMenException(getBundleName(), "0206.0006", params, CLASS_LOADER);
        }
    }

    /** Get the hash key of the period preceding the action's current key; warns if it is missing or still active.
     * @param inAction the action to get the key for
     * @return MacMapHashkey the key to use; can return null.
     */
    private MacMapHashkey getInactiveHaskKey(final PolicyAction inAction) {
        MacMapHashkey returnKey = inAction.getMacHashKey();
        // Evaluation uses the period before the action's current key, not the current one.
        returnKey = MacMapHashkey.getPreviousInactiveKey(returnKey);
        // A null or still-active key only triggers a warning. It is still returned and passed on
        // to findAlertedAccumulators.
        if (returnKey == null || returnKey.isActiveKey()) {
            // Null is logged as not active. The flag exists only for the message.
            boolean isActive = (returnKey == null) ? false : returnKey.isActiveKey();
            LOG_RES.logger().warn("0206.0036", new Object[] {inAction.getIncCacheKey(), inAction.getMacHashKey(), isActive} );
        }
        return returnKey;
    }
}
