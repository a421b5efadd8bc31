package com.zallador.pg.pgmen.cache;

import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.policy.BaseIntervalManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;

import java.util.Collection;

/**
 * <p>
 * Cache of the PolicyActions registered for interval notification.
 * </p>
 *
 * This will be accessed in multiple threads, thread safety is implementation specific.
 *
 */
public interface IntervalNotificationCache extends CacheOperations
{
	public void registerAction(PolicyAction inAction, Schedule inSchedule);
	public void unregisterAction(PolicyAction inAction);
	public PolicyAction getRegisteredAction(PolicyActionKey inKey);
	public int	        removePolicyActions(String inKey);

	public Collection<PolicyAction>  getPolicyActions();
	public Collection<PolicyActionKey>   getPolicyActionKeys();

	public void bumpPolicyAction(PolicyAction inPolicyAction);
	public void updatePolicyAction(PolicyAction inPolicyAction);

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
				tickledPolicyAction.setStartTickInterval(BaseIntervalManager.inst().getCurrentInterval());
				tickledPolicyAction.setCycleStartTime(BaseIntervalManager.inst().getCurrentIntervalStartTime());
			}
			MacMapHashkey newHashKey = tickledPolicyAction.bumpMACHashkey();

			if (logRes.logger().isDebugEnabled()) logRes.logger().debug("0206.0044", new Object[]{oldHashKey, newHashKey});
		}
		return tickledPolicyAction;
	}
}
