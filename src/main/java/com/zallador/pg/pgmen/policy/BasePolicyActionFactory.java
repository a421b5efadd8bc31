package com.zallador.pg.pgmen.policy;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.util.PolicyActionUtil;

/**
 * Every registry mutation is gated by okToRegisterOrUnregister. If the configuration is null or
 * this node is not the controlling node, calls return without doing anything.
 */
public class BasePolicyActionFactory implements IPolicyActionRegistry {

	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(BasePolicyActionFactory.class, ILoggerProvider.LoggingFacility.MEN);

	public static final String ERROR_KEY = "0200.0056";

	protected PgMenConfiguration _pgMenConfig;

	public BasePolicyActionFactory(PgMenConfiguration pgConfig) {
		_pgMenConfig = pgConfig;
	}

	public void deploymentProcessing(String apiName, String apiId, String apiVersion, PolicyScope defaultPolicyScope) {
		/* Base version does nothing */
	}

	@Override
	public void undeploymentProcessing(String serviceName) {
		// Treated as a normal undeploy rather than a shutdown, so cached policies and actions are
		// removed.
		undeploymentProcessing(serviceName, false);
	}

	@Override
	public void undeploymentProcessing(String serviceName, boolean shuttingDown) {

		LOG_RES.logger().debugString(() -> " Un deploying PGMEN policy from the Registry. Policy name - " + serviceName + ", shutting down - " + shuttingDown
				+ ", is controlling node - " + isControllingNodeInCluster());

		/* Remove policies and actions from cache only if not shutting down and this node is the controlling node */
		if ((_pgMenConfig != null) && (!shuttingDown) && isControllingNodeInCluster()) {
			// On shutdown, or on a non-controlling node, the caches are left intact. Policies are
			// removed first, then the actions, with serviceName passed as the apiId.
			PgMenPolicyManager.inst().removePolicies(serviceName);
			int actionCount = BaseIntervalManager.inst().removePolicyActions(serviceName);
			LOG_RES.logger().debug("0200.0039", new Object[] { actionCount, serviceName });
		}
	}

	@Override
	public boolean isPolicyRegistered(IPolicyInfo policy) {

		// Without a configuration, every policy is reported as not registered.
		if (_pgMenConfig != null) {
			return PgMenPolicyManager.inst().isPolicyRegistered(policy);
		}
		return false;
	}

	/****
	 * Register policy.
	 * 
	 * @param policy
	 */
	@Override
	public void registerPolicy(IPolicyInfo policy) {
		if (okToRegisterOrUnregister()) {
			PgMenPolicyManager.inst().addPolicy(policy);
		}
	}

	/***
	 * Register an action with the interval manager
	 * 
	 * @param policy
	 * @param policySchedule
	 */
	@Override
	public void registerPolicyAction(IPolicyInfo policy, Schedule policySchedule) {
		registerPolicyAction(policy, policySchedule, false);
	}

	/***
	 * Register an action with the interval manager
	 * 
	 * @param policy
	 * @param schedule
	 * @param setStartTickInterval
	 */
	public void registerPolicyAction(IPolicyInfo policy, Schedule schedule, boolean setStartTickInterval) {
		// Scoped policies carry their scope key into the action key. All others are keyed with a
		// null scope.
		if (policy instanceof ScopedEventPolicyInfo) {
			ScopedEventPolicyInfo scopedEventPol = ((ScopedEventPolicyInfo) policy);
			String scope = scopedEventPol.getScopeKey();
			registerPolicyAction(scopedEventPol, schedule, scope, setStartTickInterval);
		} else {
			registerPolicyAction(policy, schedule, null, setStartTickInterval);
		}
	}


	public void updatePolicyAction(final IPolicyInfo policy, final Schedule policySchedule) {
		if (!okToRegisterOrUnregister()) {
			return;
		}
		// The action key is built with a null scope. createPolicyAction runs outside the try, so a
		// failed policy check propagates unwrapped.
		PolicyAction policyAction = createPolicyAction(policy, null);

		try {
			BaseIntervalManager.inst().updatePolicyAction(policyAction, policySchedule);
		} catch (Exception e) {
			Object[] params = new Object[] { policy.getName(), policy.getScope(), null };
			LOG_RES.logger().error(ERROR_KEY, params);
			throw new IllegalArgumentException(LOG_RES.getLocalizedMessage(ERROR_KEY, params));
		}
	}
	
	private void registerPolicyAction(IPolicyInfo policy, Schedule policySchedule, String scope, boolean setStartTickInterval) {

		if (!okToRegisterOrUnregister()) {
			return;
		}

		PolicyAction policyAction = createPolicyAction(policy, scope);

		try {
			
			// Anchors the action's cycle to the current tick number and interval start time,
			// instead of the defaults 0 and 0.
			if (setStartTickInterval) {
				policyAction.setStartTickInterval(BaseIntervalManager.inst().getCurrentInterval());
				policyAction.setCycleStartTime(BaseIntervalManager.inst().getCurrentIntervalStartTime());
			}
			
			BaseIntervalManager.inst().registerAction(policyAction, policySchedule);
		} catch (Exception e) {
			Object[] params = new Object[] { policy.getName(), policy.getScope(), null };
			LOG_RES.logger().error(ERROR_KEY, params);
			throw new IllegalArgumentException(LOG_RES.getLocalizedMessage(ERROR_KEY, params));
		}
	}

	/****
	 * Unregister policy
	 * 
	 * @param policy
	 */
	@Override
	public void unregisterPolicy(IPolicyInfo policy) {
		if (okToRegisterOrUnregister()) {
			PgMenPolicyManager.inst().removePolicy(policy);
		}
	}

	/**
	 * Remove a registered action from interval manager
	 * 
	 * @param policy
	 * @param collectionKey
	 */
	@Override
	public void unregisterPolicyAction(IPolicyInfo policy, String collectionKey) {
		if (okToRegisterOrUnregister()) {
			// The action key uses the collection key as its scope, the same as registration.
			PolicyAction policyAction = createPolicyAction(policy, collectionKey);
			BaseIntervalManager.inst().unregisterAction(policyAction);
		}
	}

	/**
	 * If all checks of policy Info pass, then create policy Action for that policy.
	 * 
	 * @param policy
	 * @param scope
	 * @return the created policy action
	 */

	private PolicyAction createPolicyAction(IPolicyInfo policy, String scope) {

		// Policy info is validated before the action and its key are built, so invalid info never
		// produces an action.
		PolicyActionUtil.checkPolicyInfo(policy);
		return new PolicyAction(policy, scope);
	}

	/**
	 * Check if ok to register or unregister action
	 * 
	 * @return true if configured and this node is the controlling node
	 */
	protected boolean okToRegisterOrUnregister() {
		// Registration changes are allowed only when a configuration is present and this node is
		// the controlling node.
		if ((_pgMenConfig != null) && (isControllingNodeInCluster())) {
			return true;
		}
		return false;
	}

	/**
	 * Check if this node is the controlling node in the cluster, as reported by the cache manager.
	 * 
	 * @return true if this node is the controlling node
	 */
	protected boolean isControllingNodeInCluster() {
		BaseCacheManager cacheManagerInst = BaseCacheManager.inst();
		return cacheManagerInst.isControllingNodeInCluster();
	}

	/**
	 * The registry's deployment call: the service name is the API id, the display name the API
	 * name.
	 */
	@Override
	public void deploymentProcessing(String serviceName, String serviceKey, PolicyScope scope, String serviceDisplayName, String serviceVersion) {
		deploymentProcessing(serviceDisplayName, serviceName, serviceVersion, scope);
	}

	/**
	 * Registers the action under the given collection key as its scope key.
	 */
	@Override
	public void registerPolicyAction(IPolicyInfo policy, Schedule policySchedule, String collectionKey) {
		registerPolicyAction(policy, policySchedule, collectionKey, false);
	}
}
