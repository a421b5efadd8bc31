package com.zallador.pg.pgmen.policy;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.events.apiportal.APIPortalPublisher;
import com.zallador.pg.pgmen.events.eda.PgMenEdaConfiguration;
import com.zallador.pg.pgmen.events.es.ESClientAdapter;
import com.zallador.pg.pgmen.processors.APIPortalPerformanceDataDeployer;
import com.zallador.pg.pgmen.processors.EDAPerformanceDataDeployer;
import com.zallador.pg.pgmen.processors.ESPerformanceDataDeployer;
import com.zallador.pg.pgmen.processors.JdbcPerformanceDataDeployer;
import com.zallador.pg.pgmen.processors.PerformanceDataDeployer;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

/** 
 * PolicyActionFactory. Used by all plugins to register and unregister
 * polices and policy actions as well as perform post deployment
 * activities (i.e., add core policies to external source like IS services).
 */

public class PolicyActionFactory implements IPolicyActionRegistry
	{
	/** Logging resources to format and store/write log messages */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyActionFactory.class, PGLoggingResources.LoggingFacility.MEN);

	/**
	 * Any of these may be null. A null _pgMenConfig turns policy register/unregister and
	 * undeployment into no-ops and makes isPolicyRegistered return false. This is the EDA-only
	 * mode.
	 */
	protected PgMenConfiguration _pgMenConfig = null;
	protected PgMenEdaConfiguration _pgMenEdaConfig = null;
	protected ESClientAdapter _pgMenEsConfig = null;
	protected APIPortalPublisher _pgMenAPIPortalConfig = null;

	/** 
	 * Constructor.
	 * @param pgConfig Configuration bean for PGMEN
	 */
	public PolicyActionFactory(PgMenConfiguration pgConfig)
		{
		_pgMenConfig = pgConfig;
		}

	/** 
	 * Constructor.
	 * @param pgConfig Configuration bean for PGMEN
	 */
	public PolicyActionFactory(PgMenConfiguration pgConfig, PgMenEdaConfiguration pgMenEdaConfiguration, ESClientAdapter pgMenEsConfiguration, APIPortalPublisher pgMenAPIPortalConfig)
		{
		_pgMenConfig = pgConfig;
		_pgMenEdaConfig = pgMenEdaConfiguration;
		_pgMenEsConfig = pgMenEsConfiguration;
		_pgMenAPIPortalConfig = pgMenAPIPortalConfig;
		}
	
	/** 
	 * Set the EDA configuration. 
	 * @param pgMenEdaConfiguration EDA Configuration 
	 */
	public void setPgMenEdaConfiguration(PgMenEdaConfiguration pgMenEdaConfiguration) {
		_pgMenEdaConfig = pgMenEdaConfiguration;
	}
	
	
	/**
	 * @see com.zallador.pg.pgmen.IPolicyActionRegistry#deploymentProcessing(java.lang.String,
	 * java.lang.String, com.zallador.pg.pgmen.PolicyScope, java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void deploymentProcessing(String serviceName, String serviceKey, PolicyScope scope, String serviceDisplayName, String serviceVersion) throws PgMenException
		{
		// ---- Skip the PgMenConfig check on the next line for EDA and ESB processing if the passed in config for PGMEN is null.
		if(_pgMenConfig != null && PgMenConfiguration.inst().isPdCollectionEnabled()) {
			// ---- Add the default perf data collection policy to the service
			PerformanceDataDeployer.addPerfDataPolicy(serviceName, serviceKey, scope, serviceDisplayName, serviceVersion);
			}
		// Each deployer is checked independently. The EDA flag adds both the EDA and the JDBC
		// performance policies.
		if(_pgMenEdaConfig != null && _pgMenEdaConfig.isPdCollectionEnabled() ) {
			// ---- Add those customized Event Publishing performance data collection policies to the service
			EDAPerformanceDataDeployer.addPerfDataPolicy(serviceName, serviceKey, scope, serviceDisplayName, serviceVersion);
			// ---- Add those customized Jdbc pools monitoring data collection policies to the service
			JdbcPerformanceDataDeployer.addPerfDataPolicy(serviceName, serviceKey, scope, serviceDisplayName, serviceVersion);
			}
		
		if(_pgMenEsConfig != null && _pgMenEsConfig.isPdEnabled() ) {
			// ---- Add those customized ES Publishing performance data collection policies to the service
			ESPerformanceDataDeployer.addPerfDataPolicy(serviceName, serviceKey, scope, serviceDisplayName, serviceVersion);
			}
		
		if(_pgMenAPIPortalConfig != null && _pgMenAPIPortalConfig.isPdEnabled() ) {
			// ---- Add those customized API Portal Publishing performance data collection policies to the service
			APIPortalPerformanceDataDeployer.addPerfDataPolicy(serviceName, serviceKey, scope, serviceDisplayName, serviceVersion);
			}
		}

	/**
	 * @see com.zallador.pg.pgmen.IPolicyActionRegistry#undeploymentProcessing(java.lang.String)
	 */
	@Override
	public void undeploymentProcessing(String serviceName) throws PgMenException
		{
		undeploymentProcessing(serviceName, false);
		}

	/**
	 * @see com.zallador.pg.pgmen.IPolicyActionRegistry#undeploymentProcessing(java.lang.String, boolean)
	 */
	@Override
	public void undeploymentProcessing(String serviceName, boolean shuttingDown) throws PgMenException
		{
		// Shared policies and actions are removed only when not shutting down and only on the
		// controlling node. This leaves the shared state in place when a node merely stops.
		// Policies are removed before their actions.
		if(_pgMenConfig != null) {
			//Skip for EDA if config is null.  Delete policies/actions only if not shutting down and this is the controlling node.
			if(!shuttingDown && isControllingNodeInCluster()) {
				PgMenPolicyManager.inst().removePolicies(serviceName);
				int actionCount = IntervalManager.inst().removePolicyActions(serviceName);
				LOG_RES.logger().debug("0200.0039", new Object[] { actionCount, serviceName });
				}
			}
		}

	/**
	 * @see com.zallador.pg.pgmen.IPolicyActionRegistry#isPolicyRegistered(com.zallador.pg.pgmen.IPolicyInfo)
	 */
	@Override
	public boolean isPolicyRegistered(IPolicyInfo policy) throws PgMenException
		{
		// Stays false when the PGMEN config is null, without querying the policy manager.
		boolean result = false;
		if(_pgMenConfig != null) {
			//NOP for EDA if config is null.
			result = PgMenPolicyManager.inst().isPolicyRegistered(policy);
			}

		return result;
		}

	/**
	 * @see com.zallador.pg.pgmen.IPolicyActionRegistry#registerPolicy(com.zallador.pg.pgmen.IPolicyInfo)
	 */
	@Override
	public void registerPolicy(IPolicyInfo policy) throws PgMenException
		{
		if(okToRegisterOrUnregister()) {
			PgMenPolicyManager.inst().addPolicy(policy);
			}
		}

	/**
	 * @see com.zallador.pg.pgmen.IPolicyActionRegistry#registerPolicyAction(com.zallador.pg.pgmen.IPolicyInfo,
	 * com.zallador.pg.pgmen.Schedule)
	 */
	@Override
	public void registerPolicyAction(IPolicyInfo policy, Schedule policySchedule)
		{
		registerPolicyAction(policy, policySchedule, null);
		}

	/**
	 * @see com.zallador.pg.pgmen.IPolicyActionRegistry#registerPolicyAction(com.zallador.pg.pgmen.IPolicyInfo,
	 * com.zallador.pg.pgmen.Schedule, java.lang.String)
	 */
	@Override
	public void registerPolicyAction(IPolicyInfo policy, Schedule policySchedule, String collectionKey)
		{
		// Checked before the controlling-node test, so invalid combinations throw
		// IllegalArgumentException on every node. A null policy throws NullPointerException here.
		if(!validInputCombo(policy, collectionKey)) {
			Object[] params = new Object[] { policy.getName(), policy.getScope(), collectionKey };
			LOG_RES.logger().error("0200.0056", params);
			LocalizedMessage msg = LOG_RES.newMessage("0200.0056", params);
			throw new IllegalArgumentException(msg.getMessage());
			}

		// On a non-controlling node, or without the PGMEN config, the call silently does nothing.
		if(okToRegisterOrUnregister()) {
			// ---- System policies belonging to Service which have collection keys which are not
			// ---- part of a system collection rely on the presence of certain KPI's in their
			// ---- policy info objects in order to create the collection for the policy action...
			PolicyAction policyAction = createPolicyAction(policy, collectionKey);

			IntervalManager.inst().registerAction(policyAction, policySchedule);
			}
		}

	/**
	 * @see com.zallador.pg.pgmen.IPolicyActionRegistry#unregisterPolicy(com.zallador.pg.pgmen.IPolicyInfo)
	 */
	@Override
	public void unregisterPolicy(IPolicyInfo policy) throws PgMenException
		{
		if(okToRegisterOrUnregister()) {
			PgMenPolicyManager.inst().removePolicy(policy);
			}
		}

	/**
	 * @see com.zallador.pg.pgmen.IPolicyActionRegistry#unregisterPolicyAction(com.zallador.pg.pgmen.IPolicyInfo, String)
	 */
	@Override
	public void unregisterPolicyAction(IPolicyInfo policy, String collectionKey) throws PgMenException
		{
		if(okToRegisterOrUnregister()) {
			// The action is rebuilt from the policy and collection key rather than taken from the
			// cache.
			PolicyAction policyAction = createPolicyAction(policy, collectionKey);
			IntervalManager.inst().unregisterAction(policyAction);
			}
		}

	/**
	 * Service-scoped policies must have no collection key (null or empty); every other scope needs
	 * a non-empty one. For example, Service with "" passes, Service with "k" fails, and a
	 * non-Service scope with null fails.
	 */
	private boolean validInputCombo(IPolicyInfo inInfo, String inCollKey)
		{
		boolean rc = false;

		if(inInfo.getScope() == PolicyScope.Service) {
			rc = CollectionUtils.eitherNullOrEmpty(inCollKey);
			} else {
			rc = CollectionUtils.neitherNullNorEmpty(inCollKey);
			}

		return rc;
		}

	/** Create the policy action according to whether or not the collection key exists.*/
	private PolicyAction createPolicyAction(IPolicyInfo policy, String collectionKey) throws PgMenException
		{
		// ---- System policies belonging to Service which have collection keys which are not
		// ---- part of a system collection rely on the presence of certain KPI's in their
		// ---- policy info objects in order to create the collection for the policy action...

		return CollectionUtils.eitherNullOrEmpty(collectionKey) ?
			new PolicyAction(policy) : new PolicyAction(policy, collectionKey);
		}

	/**
	 * && short-circuits, so the cache-manager bean is not looked up when the PGMEN config is null.
	 */
	private boolean okToRegisterOrUnregister() throws PgMenException
		{
		return _pgMenConfig != null && isControllingNodeInCluster();
		}

	private boolean isControllingNodeInCluster() throws PgMenException
		{
		// The bean is fetched on every call, never cached. It must exist and be a CacheManager,
		// otherwise the call fails with NullPointerException or ClassCastException.
		final CacheManager cm = (CacheManager) ConfigUtil.getInstance().getBean("PgMenSharedCacheManager");
		return cm.isControllingNodeInCluster();
		}
	}
