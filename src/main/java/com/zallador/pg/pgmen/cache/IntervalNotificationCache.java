package com.zallador.pg.pgmen.cache;

import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.policy.IntervalManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;

import java.util.Collection;

/**
 * This cache stores and manages the data related to triggering the interval algorithms across all
 * clustered nodes.
 * <p>
 * 
 * 
 */
public interface IntervalNotificationCache extends CacheOperations
{
    /**
     * Adds and immediately registers the policy to the global interval map.
     * 
     * @param inAction the "next" action to register (is proper context if not the original from the
     *        policy in the global cache).
     * @param inIntrvl the policy interval, used if more than CollectionAdmin's collect interval
     * 
     * @throws PgMenException if the input args are null.
     */
    public void registerAction(PolicyAction inAction, Schedule inIntrvl) throws PgMenException;

    /**
     * Unregisters the policy from removal from the global interval map.
     * 
     * @param inAction the policy to remove
     * 
     * @throws PgMenException if the input args are null or the policy referenced is not registered.
     */
    public void unregisterAction(PolicyAction inAction) throws PgMenException;

    /**
     * Returns a registered policy action from the interval cache, or null if not found.
     * 
     * @param inActionKey The unique policy key for a service. Accumulators are then further
     *        identified to categorize which {@link MacMapHashkey} they belong to.
     * @return the registered policy action or null if not found
     * @throws NullPointerException if the input policy key is null
     */
    public PolicyAction getRegisteredAction(PolicyActionKey inActionKey);

    /**
     * Removes the policy actions for the policy identified by inPolicyName.
     * <p>
     * This operation is delegated to the interval cache to aid in synchronization.
     * 
     * @param inPolicyName the name of the policy for which to remove all PolicyActions.
     * @return the number of PolicyActions removed, 0+
     * 
     * @throws PgMenException on error
     */
    public int removePolicyActions(String inPolicyName) throws PgMenException;

    /**
     * Returns the collection of {@link PolicyAction} objects in the cache.
     * <p>
     * 
     * @return the collection of PolicyAction objects
     */
    public Collection<PolicyAction> getPolicyActions();

    /**
     * Returns a collection of all the {@link PolicyActionKey} objects in the cache.
     * 
     * @return the collection of PolicyActionKey objects
     */
    public Collection<PolicyActionKey> getPolicyActionKeys();

    /**
     * Performs the interval "bump", that is, put the policy action back into the global cache (most
     * likely from the PolicyRunnable task) to synchronize adding this action to the next interval.
     * 
     * @param inAction The PolicyAction that next interval processing needs to be added - called on
     *        the "put" interface of the global interval staging map.
     * @throws PgMenException if inAction is null.
     */
    public void bumpPolicyAction(PolicyAction inAction) throws PgMenException;

    /**
     * Default: set the action frequency interval for the policy.
     */
    default void setTickIntervalFrequency(PolicyAction inAction, Schedule inSchedule)
    {
        // The schedule turns itself into a run frequency using the globally configured tick
        // interval, and the action keeps that result.
        int tickInterval = BaseConfigManager.getConfigurationBean().getTickInterval();
        int runInterval = inSchedule.calculateRunIntervalFrequency(tickInterval);
        inAction.setTickIntervalFrequency(runInterval);
    }

    /**
     * Default: For the policyAction we will create a new one to be registered with the interval framework.
     *
     * @param policyAction	policyAction
     * @param logRes	logging resources
     * @return	bumped policyAction
     */
    default PolicyAction bumpAction(PolicyAction policyAction, ILoggingResources logRes)
    {
        // A null action is only logged at debug level, and null is returned.
        PolicyAction tickledPolicyAction = null;
        if (policyAction == null)
        {
            logRes.logger().debug("0204.0100", new Object[]{"bumpAction", "policyAction", null});
        }
        else
        {
            MacMapHashkey oldHashKey = policyAction.getMacHashKey();

            // The bump is applied to a new copy. The old key is read first so the debug log shows
            // both the old and the new key.
            tickledPolicyAction = new PolicyAction(policyAction);

            // Only actions with a positive start tick interval are restarted at the current
            // interval and its start time. Other actions keep the copied values.
            if (policyAction.getStartTickInterval() > 0)
            {
                tickledPolicyAction.setStartTickInterval(IntervalManager.inst().getCurrentInterval());
                tickledPolicyAction.setCycleStartTime(IntervalManager.inst().getCurrentIntervalStartTime());
            }
            MacMapHashkey newHashKey = tickledPolicyAction.bumpMACHashkey();

            if (logRes.logger().isDebugEnabled()) logRes.logger().debug("0206.0044", new Object[]{oldHashKey, newHashKey});
        }
        return tickledPolicyAction;
    }

}
