package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.aliases.AbstractAlias;
import com.zallador.pg.aliases.association.AliasServiceAssociationManager;
import com.zallador.pg.aliases.association.AssociatedServiceNames;
import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.aliases.type.AliasesController;
import com.zallador.pg.apiportal.APIPortalCommunication;
import com.zallador.pg.apiportal.APIPortalCommunicationMgr;
import com.zallador.pg.centrasitecommunication.CSCommunicationManager;
import com.zallador.pg.centrasitecommunication.CentraSiteCommunication;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.ProxyLoader;
import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.consumers.oauth2.OAuth2ConsumerManager;
import com.zallador.pg.eda.EDACommunication;
import com.zallador.pg.eda.EDACommunicationManager;
import com.zallador.pg.elasticsearch.ESCommunication;
import com.zallador.pg.elasticsearch.ESCommunicationManager;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.integration.deployment.cleanup.AccessTokensCleanupManager;
import com.zallador.pg.integration.deployment.cleanup.ClusterAccessTokensCleanupManager;
import com.zallador.pg.integration.deployment.data.DeployedVsInfo;
import com.zallador.pg.pgmen.cache.APIPortalCommunicationCache;
import com.zallador.pg.pgmen.cache.ApiKeysCache;
import com.zallador.pg.pgmen.cache.CSCommunicationCache;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.CacheState;
import com.zallador.pg.pgmen.cache.CacheUpdateState;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.ConsumerApplicationsCache;
import com.zallador.pg.pgmen.cache.EDACommunicationCache;
import com.zallador.pg.pgmen.cache.ESCommunicationCache;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.GenericMemberListener;
import com.zallador.pg.pgmen.cache.OAuth2TokensCache;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;
import com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache;
import com.zallador.pg.pgmen.cache.RuntimeAliasesCache;
import com.zallador.pg.pgmen.cache.VirtualServicesCache;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper for PG runtime startup. Well mostly PG runtimes, but might apply to other resources.
 */
public class ClusterStartupDeploymentHelper {

	private static final String MY_CLASS_NAME = "ClusterStartupDeploymentHelper";

	private GenericEntryListener vsEntryListener; // virtual services listener

	private GenericEntryListener caEntryListener; // consumer apps cache listener

	private GenericEntryListener csEntryListener; // cluster state update listener

	private GenericEntryListener rcnEntryListener; // rcn cache listener
	
	private GenericEntryListener apiKeyEntryListener; //API key cache listener

	private GenericEntryListener csCommEntryListener; // communication cache entry listener

	private GenericEntryListener oAuth2KeyEntryListener; //oauth2token listener
	
	private GenericEntryListener runtimeAliasesEntryListener;
	
	private GenericEntryListener runtimeAliasServicesAssociationCacheListener;
	
	private GenericEntryListener esCommEntryListener; // ES communication cache entry listener
	
	private GenericEntryListener apiportalCommEntryListener; // APIPortal communication cache entry listener
	
	private GenericEntryListener edaCommEntryListener; // EDA communication cache entry listener

	private VirtualServicesCacheListener vsCacheListener = null;
	
	private GenericMemberListener csMemberListener; // cluster state member update listener

	private static ClusterStartupDeploymentHelper inst;

	// All non-static methods should go against helper.
	private BaseClusterDeploymentHelper helper = new BaseClusterDeploymentHelper();

	/** Set to true for startup run only if this node is primary. */
	private boolean isPrimaryMemberDuringStartup;

	// Private constructor.
	private ClusterStartupDeploymentHelper() {
	}

	public static ClusterStartupDeploymentHelper inst() {

		// Created lazily on first use; reset and shutdown set it back to null, so the next call
		// builds a new instance.
		if (inst == null) {

			inst = new ClusterStartupDeploymentHelper();
		}

		return inst;
	}

	public static void reset() {
		// Only clears the singleton; listeners held by the old instance are not removed.
		inst = null;
	}

	/**
	 * Perform any steps to initialize cache listeners for receiving notifications of other nodes' deployment-based
	 * activity and to perform the initial sync needed depending on whether this instance is the primary or secondary
	 * member of the cluster.
	 */
	public void startup() {

		// Don't allow any config props or local files to change the
		// structure of Proxies during startup.
		PGConfiguration pgCfg = null;

		try {

			pgCfg = (PGConfiguration) ConfigUtil.getInstance().getBean("pgconfiguration");
			pgCfg.setSafeDeployment(false);

			String targetName = PolicyGateway.getInstance().getTargetName();

			logger().debug("0010.0053", targetName);

			if (helper.inACluster()) {

				logger().debug("0010.9999", new Object[]{targetName, "in a Cluster."});

				clusteredStartup(targetName);

			} else {

				if (logger().isDebugEnabled()) {
					Object[] params = new Object[]{MY_CLASS_NAME, "startup"};
					logger().debug("0010.0090", params);
				}

				loadFromDisk();
			}

			deployAxisServices();

			// we only clean up stale access tokens for primary member in case of cluster
			if (!helper.inACluster() || this.isPrimaryMemberDuringStartup) {
				// The cluster flag selects the cluster-wide cleanup manager rather than the local
				// one.
				cleanUpStaleAccessTokens(helper.inACluster());
			}

		} finally {

			if (pgCfg != null) {
				// Restored in finally, so a failure anywhere in startup never leaves safe
				// deployment switched off; a failed bean lookup leaves pgCfg null and nothing to
				// restore.
				pgCfg.setSafeDeployment(true);
			}
		}
	}

	/**
	 * Perform the startup in case of a clustered deployment.
	 */
	private void clusteredStartup(String inTargetName) {

		// Receive truth on whether we're the primary cluster member not
		// from here but from result of changing cache to init state during
		// bean startup. If it was put into init state we're the first
		// member to start.
		if (changeCacheStateIfInitRequired()) {

			if (logger().isDebugEnabled()) {
				Object[] params = new Object[]{MY_CLASS_NAME, "startup"};
				logger().debug("0010.0091", params);
			}

			try {
				primaryMemberStartup(inTargetName);

			} finally {
				// Runs even if primary startup throws, so the cluster state always leaves init and
				// secondaries waiting for RUNNING in SecondaryMemberStartupCallout go ahead.
				helper.stateToRunning();
			}

		} else {

			if (logger().isDebugEnabled()) {
				Object[] params = new Object[]{MY_CLASS_NAME, "startup"};
				logger().debug("0010.0089", params);
			}

			secondaryMemberStartup(inTargetName);
		}
	}

	public void shutdown() {

		logger().debug("0010.0123");

		// Listeners are registered only in a cluster, so a standalone node has nothing to remove.
		if (helper.inACluster()) {

			// The VS entry listener is detached from the cache before the VS listener is destroyed
			// on the next line, so the cache no longer holds a reference to a destroyed listener.
			removeVsEntryListener();
			stopVsCacheListener();
			removeCaEntryListener();
			removeCsEntryListener();
			removeRcnEntryListener();
			removeCsMemberListener();
			removeApiCacheMemberListener();
			removeCSCommunicationCacheMemberListener();
			removeOAuth2TokensCacheListener();
			removeRuntimeAliasesCacheListener();
			removeRuntimeAliasServicesAssociationCacheListener();
			removeESCommCacheListener();
			removeAPIPortalCommCacheListener();
			removeEDACommCacheListener();
		}

		// Clearing the singleton makes the next inst() build a fresh instance. This one has a null
		// helper afterwards and can only be used again after setHelper.
		inst = null;

		helper = null;
	}

	/**
	 * Remove the virtual services cache listener.
	 */
	private void removeVsEntryListener() {

		if (vsEntryListener != null) {

			logger().debug("0010.0092", vsEntryListener);

			try {

				VirtualServicesCache vsCache = CacheManager.inst().getVirtualServicesCache();
				vsCache.removeCacheListener(vsEntryListener);

			} catch (Exception e) {

				Object[] params = new Object[]{"removeVsCacheListener", e.getClass().getName(),
						e.getLocalizedMessage()};

				// For now this is non-fatal, but maybe should be fatal?
				logger().error("0010.0142", params, e);

			} finally {

				// Cleared in finally, so a failed removal is not retried; a later call logs "null"
				// instead. Errors are logged and not rethrown, so shutdown still removes the
				// remaining listeners.
				vsEntryListener = null;
			}

		} else {

			logger().debug("0010.0092", "null");
		}
	}

	private void stopVsCacheListener() {

		if (vsCacheListener != null) {

			vsCacheListener.destroy();

			vsCacheListener = null;
		}
	}

	/**
	 * Remove the consumer app cache listener.
	 */
	private void removeCaEntryListener() {

		if (caEntryListener != null) {

			logger().debug("0010.0093", caEntryListener);

			try {

				ConsumerApplicationsCache caCache = CacheManager.inst().getConsumerApplicationsCache();
				caCache.removeCacheListener(caEntryListener);

			} catch (Exception e) {

				Object[] params = new Object[]{"removeCaCacheListener", e.getClass().getName(),
						e.getLocalizedMessage()};

				// For now this is non-fatal, but maybe should be fatal?
				logger().error("0010.0142", params, e);

			} finally {

				// Cleared even when removal fails, so shutdown goes on to the next listener.
				caEntryListener = null;
			}

		} else {

			logger().debug("0010.0093", "null");
		}
	}

	/**
	 * Remove the API cache cache listener.
	 */
	private void removeApiCacheMemberListener() {

		if (apiKeyEntryListener != null) {

			logger().debug("0010.0746", apiKeyEntryListener);

			try {

				ApiKeysCache apikeysCache = CacheManager.inst().getApiKeysCache();
				apikeysCache.removeCacheListener(apiKeyEntryListener);

			} catch (Exception e) {

				Object[] params = new Object[]{"removeApiCacheMemberListener", e.getClass().getName(),
						e.getLocalizedMessage()};

				// For now this is non-fatal, but maybe should be fatal?
				logger().error("0010.0142", params, e);

			} finally {

				// Cleared even when removal fails, so shutdown goes on to the next listener.
				apiKeyEntryListener = null;
			}

		} else {

			logger().debug("0010.0746", "null");
		}
	}

	
	/**
	 * Remove the CS Communication cache listener.
	 */
	private void removeCSCommunicationCacheMemberListener() {

		if (csCommEntryListener != null) {

			logger().debug("0010.0849", csCommEntryListener);

			try {

				CSCommunicationCache csCommCache = CacheManager.inst().getCSCommunicationCache();
				csCommCache.removeCacheListener(csCommEntryListener);

			} catch (Exception e) {

				Object[] params = new Object[]{"removeCSCommunicationCacheMemberListener", e.getClass().getName(),
						e.getLocalizedMessage()};

				// For now this is non-fatal, but maybe should be fatal?
				logger().error("0010.0142", params, e);

			} finally {

				// Cleared even when removal fails, so shutdown goes on to the next listener.
				csCommEntryListener = null;
			}

		} else {

			logger().debug("0010.0849", "null");
		}
	}
	
	/**
	 * Remove the OAuth2Token cache listener.
	 */
	private void removeOAuth2TokensCacheListener() {

		if (oAuth2KeyEntryListener != null) {

			logger().debug("0010.0778", oAuth2KeyEntryListener);

			try {

				OAuth2TokensCache oAuth2TokensCache = CacheManager.inst().getOAuth2TokensCache();
				oAuth2TokensCache.removeCacheListener(oAuth2KeyEntryListener);

			} catch (Exception e) {

				Object[] params = new Object[]{"removeOAuth2TokenCacheMemberListener", e.getClass().getName(),
						e.getLocalizedMessage()};

				// For now this is non-fatal, but maybe should be fatal?
				logger().error("0010.0142", params, e);

			} finally {

				// Cleared even when removal fails, so shutdown goes on to the next listener.
				oAuth2KeyEntryListener = null;
			}

		} else {

			logger().debug("0010.0778", "null");
		}
	}
	
	/**
	 * Remove the RuntimeAliases cache listener.
	 */
	private void removeRuntimeAliasesCacheListener() {

		if (runtimeAliasesEntryListener != null) {

			logger().debug("0010.0778", runtimeAliasesEntryListener);

			try {

				RuntimeAliasesCache cache = CacheManager.inst().getRuntimeAliasesCache();
				cache.removeCacheListener(runtimeAliasesEntryListener);

			} catch (Exception e) {

				Object[] params = new Object[]{"removeRuntimeAliasesCacheMemberListener", e.getClass().getName(),
						e.getLocalizedMessage()};

				// For now this is non-fatal, but maybe should be fatal?
				logger().error("0010.0142", params, e);

			} finally {

				// Cleared even when removal fails, so shutdown goes on to the next listener.
				runtimeAliasesEntryListener = null;
			}

		} else {

			logger().debug("0010.0778", "null");
		}
	}
	
	/**
	 * Remove the RuntimeAliasServicesAssociation cache listener.
	 */
	private void removeRuntimeAliasServicesAssociationCacheListener() {

		if (runtimeAliasServicesAssociationCacheListener != null) {

			logger().debug("0010.0778", runtimeAliasServicesAssociationCacheListener);

			try {

				RuntimeAliasServicesAssociationCache cache = CacheManager.inst().getRuntimeAliasServicesAssociationCache();
				cache.removeCacheListener(runtimeAliasServicesAssociationCacheListener);

			} catch (Exception e) {

				Object[] params = new Object[]{"runtimeAliasServicesAssociationCacheListener", e.getClass().getName(),
						e.getLocalizedMessage()};

				// For now this is non-fatal, but maybe should be fatal?
				logger().error("0010.0142", params, e);

			} finally {

				// Cleared even when removal fails, so shutdown goes on to the next listener.
				runtimeAliasServicesAssociationCacheListener = null;
			}

		} else {

			logger().debug("0010.0778", "null");
		}
	}

	/**
	 * Remove the ES Communication cache listener.
	 */
	private void removeESCommCacheListener() {

		if (esCommEntryListener != null) {

			logger().info("0010.0407", esCommEntryListener);

			try {

				ESCommunicationCache esCommCache = CacheManager.inst().getESCommunicationCache();
				esCommCache.removeCacheListener(esCommEntryListener);

			} catch (Exception e) {

				Object[] params = new Object[]{"removeESCommunicationCacheMemberListener", e.getClass().getName(),
						e.getLocalizedMessage()};

				// For now this is non-fatal, but maybe should be fatal?
				logger().error("0010.0142", params, e);

			} finally {

				// Cleared even when removal fails, so shutdown goes on to the next listener.
				esCommEntryListener = null;
			}

		} else {

			logger().info("0010.0407", "null");
		}
	}

	/**
	 * Remove the APIPortal Communication cache listener.
	 */
	private void removeAPIPortalCommCacheListener() {

		if (apiportalCommEntryListener != null) {

			logger().info("0010.0457", apiportalCommEntryListener);

			try {

				APIPortalCommunicationCache apiportalCommCache = CacheManager.inst().getAPIPortalCommunicationCache();
				apiportalCommCache.removeCacheListener(apiportalCommEntryListener);

			} catch (Exception e) {

				Object[] params = new Object[]{"removeAPIPortalCommCacheListener", e.getClass().getName(),
						e.getLocalizedMessage()};

				// For now this is non-fatal, but maybe should be fatal?
				logger().error("0010.0142", params, e);

			} finally {

				// Cleared even when removal fails, so shutdown goes on to the next listener.
				apiportalCommEntryListener = null;
			}

		} else {

			logger().info("0010.0457", "null");
		}
	}
	
	/**
	 * Remove the EDA Communication cache listener.
	 */
	private void removeEDACommCacheListener() { 
	
		if (edaCommEntryListener != null) { 
	
			logger().debug("0205.0630", edaCommEntryListener);
	
			try { 
	
				EDACommunicationCache edaCommCache = CacheManager.inst().getEDACommunicationCache();
				edaCommCache.removeCacheListener(edaCommEntryListener);
	
			} catch (Exception e) { 
	
				Object[] params = new Object[]{"removeEDACommunicationCacheMemberListener", e.getClass().getName(),
										e.getLocalizedMessage()};

				// For now this is non-fatal, but maybe should be fatal?
				logger().error("0010.0142", params, e);
	
			} finally { 
	
				// Cleared even when removal fails, so shutdown goes on to the next listener.
				edaCommEntryListener = null;			
			}						
			
		} else { 
	
			logger().debug("0205.0630", "null");
		}
	}

	void removeCsEntryListener() {

		if (csEntryListener != null) {

			logger().debug("0010.0169", csEntryListener);

			try {

				ClusterStatusCache csCache = CacheManager.inst().getClusterStatusCache();
				csCache.removeCacheListener(csEntryListener);

			} catch (Exception e) {

				Object[] params = new Object[]{"removeCsEntryListener", e.getClass().getName(),
						e.getLocalizedMessage()};

				// For now this is non-fatal, but maybe should be fatal?
				logger().error("0010.0142", params, e);

			} finally {

				// Cleared even when removal fails. In a secondary member this listener is also
				// removed once by SecondaryMemberStartupCallout, and a second call only logs
				// "null".
				csEntryListener = null;
			}

		} else {

			logger().debug("0010.0169", "null");
		}
	}

	/**
	 * Remove the rcn name cache listener.
	 */
	private void removeRcnEntryListener() {

		if (rcnEntryListener != null) {

			logger().debug("0010.0335", rcnEntryListener);

			try {

				RegisteredConsumerNamesCache rcnCache = CacheManager.inst().getRegisteredConsumerNamesCache();
				rcnCache.removeCacheListener(rcnEntryListener);

			} catch (Exception e) {

				Object[] params = new Object[]{"removeRcnCacheListener", e.getClass().getName(),
						e.getLocalizedMessage()};

				// For now this is non-fatal, but maybe should be fatal?
				logger().error("0010.0142", params, e);

			} finally {

				rcnEntryListener = null;
			}

		} else {

			logger().debug("0010.0335", "null");
		}
	}

	/**
	 * Remove the cluster state member listener.
	 */
	private void removeCsMemberListener() {

		if (csMemberListener != null) {

			logger().debug("0010.0134", csMemberListener);

			try {

				ClusterStatusCache csCache = CacheManager.inst().getClusterStatusCache();
				csCache.removeCacheMemberListener(csMemberListener);

			} catch (Exception e) {

				Object[] params = new Object[]{"removeCsMemberListener", e.getClass().getName(),
						e.getLocalizedMessage()};

				// For now this is non-fatal, but maybe should be fatal?
				logger().error("0010.0142", params, e);

			} finally {

				// Cleared even when removal fails, so shutdown goes on to the next listener.
				csMemberListener = null;
			}

		} else {

			logger().debug("0010.0134", "null");
		}
	}

	/**
	 * Switch the state to init IF it's set to not running or off.
	 * 
	 * @return true if this instance will be the first member of a new cache cluster.
	 */
	private boolean changeCacheStateIfInitRequired() {

		boolean rc = false;

		ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache();

		// A missing cluster status cache yields false, and this node then takes the secondary
		// path.
		if (cache != null) {
			// Change to init state ONLY needs to happen the first time the
			// cluster is running and the first member goes through
			// initialization. Thereafter the state needs to stay "running".
			// For the secondary members that start they will get out of the
			// way and the primary member will synchronize.
			rc = cache.stateToInitIfRequired();
		}

		return rc;
	}

	/**
	 * Perform the steps executed by the first node (only node) to start in a cluster. Local state is loaded from
	 * disk, then the caches are loaded from local state, before finally registering the handlers which will
	 * synchronize state for other nodes that start.
	 */
	private void primaryMemberStartup(String inTargetName) {

		// Read in startup so that stale access token cleanup in a cluster runs only on the member
		// that initialized the cache.
		this.isPrimaryMemberDuringStartup = true;

		// Register member listener.
		registerCacheMemberListener();

		// Local state must come from disk first, because the helper fills the caches from these
		// local managers.
		loadFromDisk();

		// Should this pay attention to success value? DeployedVsInfo
		// instances are only added if import indicated
		// success. No harm done moving on anyway.
		helper.loadServicesIntoCache();

		// Should this pay attention to success value? Objects are only
		// added to updateSet
		// if import indicated success.
		// No harm done moving on anyway.
		// Actually there is because we might have added something but unimported somehow. Generally
		// if we load cache
		// from disk we **should** be able to add all to the cache.
		helper.loadConsumersIntoCache();

		helper.loadRegisteredConsumerNamesIntoCache();
		
		helper.loadApiKeysIntoCache();

		helper.loadCsCommunicationIntoCache();
		
		helper.loadOAuth2TokensIntoCache();
		
		helper.loadAliasesIntoCache();

		helper.loadAliasServicesAssociationIntoCache();
		
		helper.loadEsCommunicationIntoCache();
		
		helper.loadAPIPortalDetailsIntoCache();

		helper.loadEdaCommunicationIntoCache();

		// Registered only after the bulk loads above, so this node's own initial puts are not fed
		// back to it as entry events.
		registerCacheEntryListeners();

		Object[] param = new Object[]{"Primary", inTargetName};

		logger().trace("0010.0830", param);
	}

	/**
	 * Perform all kinds of startup state loading actions from local persistence (vs cache).
	 */
	private void loadFromDisk() {

		loadProxies();
		loadConsumers();
		loadRegisteredConsumerNames();
		loadAliases();
		loadAliasServiceAssociations();
	}

	/**
	 * Load Axis proxy files into local Axis deployment.
	 */
	private void loadProxies() {

		ProxyLoader loader = (ProxyLoader) ConfigUtil.getInstance().getBean("proxyLoader");

		// Proxies load only when none are loaded yet, so running startup again does not load them
		// a second time.
		if (loader != null && loader.getServicesLoadedCount() == 0) {

			logger().debug("0010.0129", loader.getProxyLocation());

			// Loads all proxies for local node.
			// (Not just those belonging to this node right NOW, since
			// eventually they could switch targets.
			// Clustered operation assumes the service is
			// text-swappable at any time.)
			loader.loadProxies();
		}
	}

	/**
	 * Load consumers objects into local ConsumerManager.
	 */
	private void loadConsumers() {

		ConsumerManager cMgr = (ConsumerManager) ConfigUtil.getInstance().getBean("consumerManager");

		if (cMgr != null) {

			logger().debug("0010.0130");

			cMgr.loadConsumers();
		}
	}

	/**
	 * Load REGISTERED NAMES names objects into local RegisteredConsumerNamesManager.
	 */
	private void loadRegisteredConsumerNames() {

		RegisteredConsumerNamesManager rcnMgr = (RegisteredConsumerNamesManager) ConfigUtil.getInstance().getBean(
				"registeredNamesManager");

		if (rcnMgr != null) {

			logger().debug("0010.0131");

			rcnMgr.loadRegisteredNames();
		}
	}

	/**
	 * Load all Aliases into local cache.
	 */
	private void loadAliases() {

		AliasesController aliasesController = AliasesBeanHelpher.getAliasesController();

		if (aliasesController != null) {

			logger().debug("0010.0131");

			aliasesController.loadAllAliasesFromStore();
		}
	}

	/**
	 * Load aliases against service names into local cache.
	 */
	private void loadAliasServiceAssociations() {

		AliasServiceAssociationManager aliasServiceAssociationManager = AliasesBeanHelpher.getAliasServiceAssociationManager();

		if (aliasServiceAssociationManager != null) {

			logger().debug("0010.0131");

			aliasServiceAssociationManager.loadAssociatedNames();
		}
	}

	/**
	 * Deploy the services stored in the PG repository.
	 */
	private void deployAxisServices() {

		try {

			logger().debug("0010.0059");

			// This runs on every node after its state is loaded, whether clustered, primary or
			// secondary.
			PolicyGateway.getInstance().deployServicesFromPGRepository();

		} catch (PGException pge) {

			Object[] params = new Object[]{"deployAxisServices", pge.getClass().getName(),
					pge.getLocalizedMessage()};

			logger().fatal("0010.0142", params, pge);

		} catch (Throwable t) {

			Object[] params = new Object[]{"deployAxisServices", t.getClass().getName(), t.getLocalizedMessage()};

			logger().fatal("0010.0142", params, t);
		}
	}

	public void cleanUpStaleAccessTokens(boolean inCluster) {
		this.getAccessTokensCleanupManager(inCluster).cleanAllStaleAccessTokens();
	}
	
	public void cleanUpAPIKeysForService(boolean inCluster, String serviceName) {
		this.getAccessTokensCleanupManager(inCluster).cleanAPIKeys(serviceName);
	}

	/**
	 * A new manager is created on every call; nothing is cached between calls.
	 */
	private AccessTokensCleanupManager getAccessTokensCleanupManager(boolean inCluster) {
		if (inCluster) {
			return new ClusterAccessTokensCleanupManager();
		} else {
			return new AccessTokensCleanupManager();
		}
	}
	
	/**
	 * Perform any steps to reset cache and local state so it's in sync with primary node. Let the VS cache
	 * synchronization process detect any non-local services that may have changed and load all their definitions into
	 * the local runtime, loading local manager beans for consumers (RCNs and consumer apps) in the same process.
	 */
	private void secondaryMemberStartup(String inTargetName) {

		// Register cache member listener.
		registerCacheMemberListener();

		// Axis service deployments should've been cleared out during
		// destroy cycle, so we go right to our new loads so local
		// definitions will be based on whatever's in the cache.
		loadConsumers();

		ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache();

		// Register for secondary cluster member startup events.
		EntryListenerCallOut co = new SecondaryMemberStartupCallout();

		// A non-null listener is returned only while the cluster is still initializing; the sync
		// is then deferred to SecondaryMemberStartupCallout, which runs it when the state turns
		// RUNNING.
		this.csEntryListener = cache.addListenerIfInitializing(co);

		if (this.csEntryListener != null) {

			logger().debug("0010.0098");

		} else {

			logger().debug("0010.0099");

			// Just to be sure we're clear on how to interpret
			// listener presence
			this.csEntryListener = null;

			// Null means the primary has already finished, so the sync happens right away, before
			// the entry listeners are registered below.
			synchWithCaches();

			// OK now, everything is in place let's listen to
			// entries coming into the cache from new deployments and
			// undeployments. (Note we're not listening on the CS cache
			// for secondary members)
			registerCacheEntryListeners();
		}
		Object[] param = new Object[]{"Secondary", inTargetName};

		logger().trace("0010.0830", param);
	}

	/**
	 * Synchronize local state with equivalent cache contents. For some cache entries it should never be necessary to
	 * synchronize. For others if the runtime ever disconnects from the cache then it always needs to refresh state
	 * from cache.
	 */
	private void synchWithCaches() {

		synchServicesWithCache();
		synchConsumersWithCache();
		synchApiKeysCache();
		synchOAuth2TokensCache();
		synchRegisteredConsumerNamesWithCache();
		synchRuntimeAliasesWithCache();
		synchAliasServicesAssociationWithCache();
		synchCSCommunicationCacheValues();
		synchESCommunicationWithCache();
		synchAPIPortalDetailsWithCache();
		synchEDACommunicationWithCache();
	}

	/*
	 * Register the listeners on the runtime caches (VS, CA, RCN, API keys, communication settings, OAuth2 tokens and
	 * aliases) for notice of any member's changes to those definitions during runtime operation.
	 */
	private void registerCacheEntryListeners() {

		// Each listener handle returned by addCacheListener is kept in a field so that shutdown
		// can remove it.
		VirtualServicesCache vsCache = CacheManager.inst().getVirtualServicesCache();

		this.vsCacheListener = new VirtualServicesCacheListener();

		this.vsEntryListener = vsCache.addCacheListener(this.vsCacheListener);

		logger().debug("0010.0096", vsEntryListener);

		// init is called only after the listener is attached to the VS cache.
		this.vsCacheListener.init();

		ConsumerApplicationsCache caCache = CacheManager.inst().getConsumerApplicationsCache();

		ConsumerApplicationsCacheListener caCo = new ConsumerApplicationsCacheListener();

		this.caEntryListener = caCache.addCacheListener(caCo);

		logger().debug("0010.0097", this.caEntryListener);

		RegisteredConsumerNamesCache rcnCache = CacheManager.inst().getRegisteredConsumerNamesCache();

		RegisteredConsumerNamesCacheListener rcnCo = new RegisteredConsumerNamesCacheListener();

		this.rcnEntryListener = rcnCache.addCacheListener(rcnCo);

		logger().debug("0010.0336", rcnEntryListener);

		ApiKeysCache apiKeysCache = CacheManager.inst().getApiKeysCache();

		ApiKeysCacheListener apiKeysCo = new ApiKeysCacheListener();

		apiKeyEntryListener = apiKeysCache.addCacheListener(apiKeysCo);

		logger().debug("0010.0336", apiKeyEntryListener);
		
		CSCommunicationCache csCommCache = CacheManager.inst().getCSCommunicationCache();

		CSCommunicationCacheListener csCommCacheListener = new CSCommunicationCacheListener();

		this.csCommEntryListener = csCommCache.addCacheListener(csCommCacheListener);

		logger().debug("0010.0336", csCommEntryListener);

		OAuth2TokensCache oAuth2TokenCache = CacheManager.inst().getOAuth2TokensCache();

		OAuth2ClientsCacheListener oAuth2TokensListener = new OAuth2ClientsCacheListener();

		this.oAuth2KeyEntryListener = oAuth2TokenCache.addCacheListener(oAuth2TokensListener);
		
		RuntimeAliasesCache aliasesCache = CacheManager.inst().getRuntimeAliasesCache();
		RuntimeAliasesCacheListener aliasesCacheListener = new RuntimeAliasesCacheListener();
		this.runtimeAliasesEntryListener = aliasesCache.addCacheListener(aliasesCacheListener);
		
		RuntimeAliasServicesAssociationCache asaCache = CacheManager.inst().getRuntimeAliasServicesAssociationCache();
		RuntimeAliasServicesAssociationCacheListener asaCacheListener = new RuntimeAliasServicesAssociationCacheListener();
		this.runtimeAliasServicesAssociationCacheListener = asaCache.addCacheListener(asaCacheListener);

		ESCommunicationCache esCommCache = CacheManager.inst().getESCommunicationCache();
		this.esCommEntryListener = esCommCache.addCacheListener(new ESCommunicationCacheListener());
		logger().info("0010.0408", esCommEntryListener);
		
		APIPortalCommunicationCache apiportalCommCache = CacheManager.inst().getAPIPortalCommunicationCache();
		this.apiportalCommEntryListener = apiportalCommCache.addCacheListener(new APIPortalCommunicationCacheListener());
		logger().info("0010.0458", apiportalCommEntryListener);

		EDACommunicationCache edaCommCache = CacheManager.inst().getEDACommunicationCache();
		this.edaCommEntryListener = edaCommCache.addCacheListener(new EDACommunicationCacheListener());

		logger().debug("0205.0631", this.edaCommEntryListener);
	}

	/**
	 * Register our cluster status member listener for monitoring membership changes.
	 */
	private void registerCacheMemberListener() {

		ClusterStatusCache csCache = CacheManager.inst().getClusterStatusCache();

		ClusterMemberListener co = new ClusterMemberListener(this);

		// The member listener is registered in both primary and secondary startup, before any
		// state is loaded.
		this.csMemberListener = csCache.addCacheMemberListener(co);

		logger().debug("0010.0133", this.csMemberListener);
	}

	/**
	 * Sync local state with the VS cache. Bring the local runtime into line with cache.
	 */
	private synchronized void synchServicesWithCache() {

		// Synchronized, so two syncs of the VS cache against the local runtime on one instance
		// never interleave.
		VirtualServicesCache cache = CacheManager.inst().getVirtualServicesCache();

		Set<DeployedVsInfo> cachedSvcs = cache.listEntries();

		// Step 1: remove any services this runtime's deployed that aren't
		// represented in the cache.

		Enumeration<String> localNames = getServiceManager().names();

		int loadedCount = 0;
		int unloadedCount = 0;
		DeployedVsInfo svcInfo = null;

		while (localNames.hasMoreElements()) {

			String nextSvcName = localNames.nextElement();

			svcInfo = findServiceInfo(nextSvcName, cachedSvcs);

			if (svcInfo == null) {

				// A locally deployed service with no cache entry is undeployed.
				helper.undeployService(nextSvcName);
				unloadedCount++;

			} else {

				// A service found both locally and in the cache is reloaded from the cache, so the
				// cache definition wins; it is counted as loaded.
				helper.loadServiceFromCache(svcInfo);

				loadedCount++;
			}
		}

		// Load the proxy file handlers for any drift from local.
		ProxyLoader loader = (ProxyLoader) ConfigUtil.getInstance().getBean("proxyLoader");

		if (loader != null) {
			// Proxy folders on disk whose name matches no cached service are deleted. They are
			// deleted from disk and also dropped from the handler map, so a later load does not
			// pick them up again.
			loader.loadProxyFileHandlers();

			// The files added in the above step need to be removed, incase the
			// services are not added also in the cache.
			HashMap<String, File> proxyFolderhandlers = loader.getProxyFileHandlers();
			Iterator<String> proxyFolderHandlerItr = proxyFolderhandlers.keySet().iterator();
			// Keys are gathered first and removed after the loop, because removing from the map
			// while iterating its keySet would throw ConcurrentModificationException.
			ArrayList<String> keysToBeDeleted = new ArrayList<String>();
			while (proxyFolderHandlerItr.hasNext()) {
				String folderName = proxyFolderHandlerItr.next();
				if (this.findServiceInfo(folderName, cachedSvcs) == null) {
					this.delete(proxyFolderhandlers.get(folderName));
					keysToBeDeleted.add(folderName);
				}
			}

			for (String keyTobeDeleted : keysToBeDeleted) {
				proxyFolderhandlers.remove(keyTobeDeleted);
			}
		}

		// Step 2: load any that aren't already deployed locally.

		for (DeployedVsInfo nextInfo : cachedSvcs) {

			String serviceName = nextInfo.getServiceName();

			// Step 2 loads only services not already deployed; ones handled in step 1 are skipped,
			// so no service is counted twice across both steps.
			if (!getServiceManager().contains(serviceName)) {

				helper.loadServiceFromCache(nextInfo);

				loadedCount++;
			}
		}

		if (logger().isDebugEnabled()) {
			Object[] params = new Object[]{Integer.valueOf(loadedCount), Integer.valueOf(unloadedCount)};
			logger().debug("0010.0100", params);
		}
	}

	/**
	 * Sync consumer states between cache and local runtime before we register listeners.
	 */
	private void synchApiKeysCache() {

		ApiKeysCache cache = CacheManager.inst().getApiKeysCache();

		List<String> allApiKeysFromCache = cache.getAllApiKeysFromCache();

		// Get all the local consumers
		ConsumerManager cMgr = ConsumerManager.getInstance();
		Collection<String> allApiKeysFromLocal = cMgr.getAllSecureKeys();

		int loadedCount = 0;
		int unloadedCount = 0;
		// Now look for consumer apikeys that aren't in local manager.
		for (String key : allApiKeysFromCache) {
			Consumer c = cMgr.getApiKeyConsumer(new WmSecureString(key));
			// not there? add it
			if (c == null) {
				Consumer cachedConsumer = cache.lookup(key);
				// The consumer from the cache gets its API key set from the cache key before it is
				// added locally. This assumes lookup returns a consumer for every key the cache
				// lists.
				cachedConsumer.setApiKey(new WmSecureString(key));
				cMgr.addConsumer(cachedConsumer);
				loadedCount++;
			}
		}

		// Local keys with no cache entry are removed. The unload count rises even if no local
		// consumer is found for the key.
		for (String key : allApiKeysFromLocal) {
			Consumer consumerFromCache = cache.lookup(key);
			if (consumerFromCache == null) {
				Consumer consumerFromLocal = cMgr.getApiKeyConsumer(new WmSecureString(key));
				if (consumerFromLocal != null) {
					cMgr.removeApiKey(consumerFromLocal);
				}
				unloadedCount++;
			}
		}

		// Consumers are written to disk only when something was added or removed; for example, 0
		// loaded and 0 unloaded means no write.
		if (loadedCount + unloadedCount > 0) {
			cMgr.storeConsumers();
		}

		if (logger().isDebugEnabled()) {
			Object[] params = new Object[] { Integer.valueOf(loadedCount), Integer.valueOf(unloadedCount) };
			logger().debug("0010.0101", params);
		}
	}

	/**
	 * Sync consumer states between cache and local runtime before we register listeners.
	 */
	private void synchOAuth2TokensCache() {

		OAuth2TokensCache cache = CacheManager.inst().getOAuth2TokensCache();

		List<String> allOAuth2TokensFromCache = cache.getAllOAuthTokenKeysFromCache();

		// Get all the local consumers
		ConsumerManager cMgr = ConsumerManager.getInstance();

		OAuth2ConsumerManager oAuthConMgr = cMgr.getOAuthConsumerManager();

		Collection<String> allClientIDsFromLocal = oAuthConMgr.getAllClientIDs();

		Collection<String> allAccessTokensFromLocal = oAuthConMgr.getAllAccessTokens();

		int loadedCount = 0;
		int unloadedCount = 0;
		// Now look for consumer tokens that aren't in local manager.
		for (String key : allOAuth2TokensFromCache) {
			Consumer c = oAuthConMgr.getOAuth2ConsumersWithAccessToken(key);
			// not there? add it
			if (c == null) {
				c = oAuthConMgr.getOAuth2ConsumerWithClientId(key);
				if (c == null) {
					Consumer cachedConsumer = cache.lookup(key);
					logger().debug("0010.0780", new Object[] { cachedConsumer.getKey() });
					cMgr.addConsumer(cachedConsumer);
					loadedCount++;
				}
			}
		}

		// Client IDs and access tokens held locally are each checked against the cache, so one
		// consumer can be removed through either key.
		for (String key : allClientIDsFromLocal) {
			Consumer consumerFromCache = cache.lookup(key);
			if (consumerFromCache == null) {
				Consumer consumerFromLocal = oAuthConMgr.getOAuth2ConsumerWithClientId(key);
				if (consumerFromLocal != null) {
					logger().debug("0010.0779", new Object[] { consumerFromLocal.getKey() });
					oAuthConMgr.removeOAuth2TokenConsumer(consumerFromLocal);
					unloadedCount++;
				}
			}
		}

		for (String key : allAccessTokensFromLocal) {
			Consumer consumerFromCache = cache.lookup(key);
			if (consumerFromCache == null) {
				Consumer consumerFromLocal = oAuthConMgr.getOAuth2ConsumersWithAccessToken(key);
				if (consumerFromLocal != null) {
					logger().debug("0010.0779", new Object[] { consumerFromLocal.getKey() });
					oAuthConMgr.removeOAuth2TokenConsumer(consumerFromLocal);
					unloadedCount++;
				}
			}
		}

		if (loadedCount + unloadedCount > 0) {
			cMgr.storeConsumers();
		}

		if (logger().isDebugEnabled()) {
			Object[] params = new Object[] { Integer.valueOf(loadedCount), Integer.valueOf(unloadedCount) };
			logger().debug("0010.0101", params);
		}
	}

	private void delete(File f) {
		// Children are deleted depth-first, since File.delete fails on a non-empty directory. A
		// subdirectory is already gone after the recursive call, so the second delete on it just
		// returns false.
		for (File file : f.listFiles()) {
			if (file.isDirectory()) {
				this.delete(file);
			}
			file.delete();
		}
		f.delete();
	}

	/**
	 * Look for the service with given name in the given collection of service infos.
	 */
	private DeployedVsInfo findServiceInfo(String inSvcName, Set<DeployedVsInfo> inInfos) {

		DeployedVsInfo returnInfo = null;

		// A null name never matches, so callers treat it as absent from the cache, and step 1 of
		// synchServicesWithCache would undeploy it. The scan is linear in the number of cached
		// services.
		if (inSvcName != null) {

			for (DeployedVsInfo nextInfo : inInfos) {

				if (inSvcName.equals(nextInfo.getServiceName())) {

					returnInfo = nextInfo;
					break;
				}
			}
		}

		return returnInfo;
	}

	/**
	 * Sync consumer states between cache and local runtime before we register listeners.
	 */
	private void synchConsumersWithCache() {

		ConsumerApplicationsCache cache = CacheManager.inst().getConsumerApplicationsCache();

		Set<Consumer> cachedConsumers = cache.listEntries();

		int loadedCount = 0;
		int unloadedCount = 0;

		ConsumerManager cMgr = ConsumerManager.getInstance();

		Collection<Consumer> fromMgr = cMgr.getAllConsumers();

		// Now delete any from mgr that aren't in cache.
		// Turn the set into an array to avoid concurrent mod problems
		// if we just iterated over the set directly.
		Consumer[] consumerArray = fromMgr.toArray(new Consumer[fromMgr.size()]);

		for (Consumer nextConsumer : consumerArray) {

			// Matching relies on Consumer equality. A local consumer that is also in the cache is
			// re-added and counted as loaded; one that is not in the cache is removed.
			if (cachedConsumers.contains(nextConsumer)) {
				cMgr.addConsumer(nextConsumer);
				loadedCount++;

			} else {
				cMgr.removeConsumer(nextConsumer);
				unloadedCount++;
			}
		}

		// Now look for consumer consumers that aren't in local manager.
		for (Consumer nextConsumer : cachedConsumers) {

			if (!fromMgr.contains(nextConsumer)) {
				cMgr.addConsumer(nextConsumer);
				loadedCount++;
			}
		}

		if (loadedCount + unloadedCount > 0) {
			cMgr.storeConsumers();
		}

		if (logger().isDebugEnabled()) {
			Object[] params = new Object[]{Integer.valueOf(loadedCount), Integer.valueOf(unloadedCount)};
			logger().debug("0010.0101", params);
		}
	}

	/**
	 * Sync Registered Names between cache and local runtime.
	 */
	private void synchRegisteredConsumerNamesWithCache() {

		RegisteredConsumerNamesCache cache = CacheManager.inst().getRegisteredConsumerNamesCache();
		Collection<String> cachedNames = cache.listServiceNames();

		int loadedCount = 0;
		int unloadedCount = 0;

		RegisteredConsumerNamesManager rcnMgr = RegisteredConsumerNamesManager.getInstance();
		Collection<RegisteredConsumerNames> fromMgr = rcnMgr.getAllRegisteredNames();

		// Now delete any from mgr that aren't in cache.
		// Turn the set into an array to avoid concurrent mod problems
		// if we just iterated over the set directly.
		RegisteredConsumerNames[] namesArray = fromMgr.toArray(new RegisteredConsumerNames[fromMgr.size()]);

		for (RegisteredConsumerNames nextNames : namesArray) {

			// Registered names are matched by service name only. Entries present in the cache are
			// re-added and the rest removed.
			if (cachedNames.contains(nextNames.getServiceName())) {
				rcnMgr.addRegisteredConsumerNames(nextNames);
				loadedCount++;

			} else {
				rcnMgr.removeRegisteredConsumerNames(nextNames);
				unloadedCount++;
			}
		}

		// Now look for consumer consumers that aren't in local manager.
		for (String nextSvcName : cachedNames) {

			// The search runs over the pre-removal snapshot. A name already held locally is not
			// fetched from the cache again.
			RegisteredConsumerNames nextNames = searchArrayFor(nextSvcName, namesArray);

			if (nextNames == null) {

				// Must be in cache.
				RegisteredConsumerNames newNames = cache.get(nextSvcName);

				rcnMgr.addRegisteredConsumerNames(newNames);
				loadedCount++;
			}
		}

		if (loadedCount + unloadedCount > 0) {
			rcnMgr.storeRegisteredNames();
		}

		if (logger().isDebugEnabled()) {
			Object[] params = new Object[]{Integer.valueOf(loadedCount), Integer.valueOf(unloadedCount)};
			logger().debug("0010.0337", params);
		}
	}

	/**
	 * Sync Runtime Aliases between cache and local runtime.
	 */
	private void synchRuntimeAliasesWithCache() {

		RuntimeAliasesCache runtimeAliasesCache = CacheManager.inst().getRuntimeAliasesCache();

		Set<AbstractAlias> cachedConsumers = runtimeAliasesCache.listEntries();

		// Aliases are only added or overwritten, never removed. An empty cache leaves local
		// aliases and their store untouched.
		if (!cachedConsumers.isEmpty()) {

			for (AbstractAlias alias : cachedConsumers) {

				AliasesBeanHelpher.getAliasesController().addAlias(alias);
			}
		
			AliasesBeanHelpher.getAliasesController().storeAllAliasesToStore();
		}
	}
	
	/**
	 * Sync CS Communication values between cache and local runtime.
	 */
	private void synchCSCommunicationCacheValues() {

		CSCommunicationCache csCommCache = CacheManager.inst().getCSCommunicationCache();

		CentraSiteCommunication csCommunication = csCommCache.get();

		// A null value means the cache holds no settings, and the local settings are left as they
		// are.
		if (csCommunication != null) {

			CSCommunicationManager mgr = CSCommunicationManager.getInstance();

			mgr.updateProperties(csCommunication);
		}
	}

	/**
	 * Sync ES Communication values between cache and local runtime.
	 */
	private void synchESCommunicationWithCache() {

		ESCommunicationCache esCommCache = CacheManager.inst().getESCommunicationCache();

		ESCommunication esCommunication = esCommCache.getESCommunication();

		// A null value leaves the local ES settings unchanged.
		if (esCommunication != null) {

			ESCommunicationManager.getInstance().
				updateProperties(esCommunication);
		}
	}

	/**
	 * Sync APIPortal details between cache and local runtime.
	 */
	private void synchAPIPortalDetailsWithCache() {

		APIPortalCommunicationCache apiportalCommCache = CacheManager.inst().getAPIPortalCommunicationCache();

		APIPortalCommunication apiportalComm = apiportalCommCache.getAPIPortalCommunication();

		if (apiportalComm != null) {

			APIPortalCommunicationMgr.getInstance().
				updateAPIPortalCommunication(apiportalComm);
		}

		//Delete existing API Portal Configurations in the local cache before adding from the APIPortalCommunication table
		deleteExistingAPIPortalConfigs();

		List<Map<String, Object>> configs = apiportalCommCache.getAllAPIPortalConfigs();
		for(Map<String, Object> config : configs) {
			APIPortalCommunicationMgr.getInstance().updateAPIPortalConfig(config);
		}
	}

	/**
	 * Sync EDA Communication values between cache and local runtime.
	 */
	private void synchEDACommunicationWithCache() {
	
		EDACommunicationCache edaCommCache = CacheManager.inst().getEDACommunicationCache();
	
		EDACommunication esCommunication = edaCommCache.getEDACommunication();
	
		// A null value leaves the local EDA settings unchanged.
		if (esCommunication != null) {
	
			EDACommunicationManager.getInstance().updateProperties(esCommunication);
		}
	}

	/**
	 * Delete all existing API Portal configurations
	 */
	private void deleteExistingAPIPortalConfigs() {

		APIPortalCommunicationMgr.getInstance().clearAPIPortalConfigs();
	}
	
	private void synchAliasServicesAssociationWithCache() { 
		
		RuntimeAliasServicesAssociationCache cache = CacheManager.inst().getRuntimeAliasServicesAssociationCache();
		
		Collection<AssociatedServiceNames> cachedNames = cache.list();
		
		// Same add-only rule as aliases: local associations missing from the cache remain, and an
		// empty cache writes nothing.
		if (!cachedNames.isEmpty()) {
			for (AssociatedServiceNames names : cachedNames) {
				 AliasesBeanHelpher.getAliasServiceAssociationManager().addAssociationNames(names);	
			}
		
			AliasesBeanHelpher.getAliasServiceAssociationManager().storeRegisteredNames();
		}
	}

	/**
	 * See if any element in the array of registered names matches the given service name.
	 */
	private RegisteredConsumerNames searchArrayFor(String inSvcName, RegisteredConsumerNames[] inNamesArray) {

		RegisteredConsumerNames returnNames = null;

		for (RegisteredConsumerNames nextNames : inNamesArray) {

			// inSvcName must not be null, since equals is called on it. The first match wins.
			if (inSvcName.equals(nextNames.getServiceName())) {

				returnNames = nextNames;
				break;
			}
		}

		return returnNames;
	}

	/**
	 * All log calls go through the shared resource logger of BaseClusterDeploymentHelper.
	 */
	WmJournalLogger logger() {
		return BaseClusterDeploymentHelper.LOG_RES.logger();
	}

	/**
	 * Listener to look for state to switch to "running" state. When it is switched we sync up cache contents and local
	 * runtime and register the other listeners.
	 */
	class SecondaryMemberStartupCallout implements EntryListenerCallOut {

		/**
		 * Nothing to do but log if an element is deleted.
		 */
		@Override
		public void elementDeleted(Object inKey, Object inOldValue) {

			logger().debug("0010.0102", inKey);
		}

		/**
		 * Nothing to do but log if an element is inserted.
		 */
		@Override
		public void elementInserted(Object inKey, Object inNewValue) {

			logger().debug("0010.0103", inKey);
		}

		/**
		 * If the key indicates the element is the state value and the value in the cache is "running" then the primary
		 * cluster member is good to go. This node will work in that regard as well.
		 */
		@Override
		public void elementUpdated(Object inKey, Object inNewValue) {

			Object key = inKey;

			logger().debug("0010.0104", key);

			if (isStateKey(key)) {

				// The value under the state key is assumed to be a CacheUpdateState. A null value
				// or any state other than RUNNING is ignored.
				CacheUpdateState stateValue = (CacheUpdateState) inNewValue;

				if (stateValue != null && CacheState.RUNNING == stateValue.getState()) {

					logger().debug("0010.0106");

					// Initial cache loads have trickled down, so
					// listen for new deployments.
					registerCacheEntryListeners();

					// Unlike the path in secondaryMemberStartup, the entry listeners are
					// registered before this sync, so cache changes made by other members while
					// the sync runs still reach this node.
					synchWithCaches();

					// Dropping the state listener after the first RUNNING update makes this sync
					// run once; later state updates are no longer delivered to this callout.
					removeCsEntryListener();
				}

			} else {
				logger().debug("0010.0105");
			}
		}

		private boolean isStateKey(Object inObj) {

			boolean rc = false;

			if (inObj instanceof String) {

				// Only this exact string key counts as the cluster state entry; non-String keys
				// never match.
				rc = "sag.mediator.pgmen.cache.state".equals(inObj);
			}

			return rc;
		}
	}

	/**
	 * Replaces the helper that all non-static work goes through; shutdown sets it to null.
	 */
	public void setHelper(BaseClusterDeploymentHelper helper) {
		this.helper = helper;
	}
	
	/**
	 * The bean is looked up again on every call, not held in a field.
	 */
	public ServiceManager getServiceManager() {
		return (ServiceManager) ConfigUtil.getInstance().getBean("serviceManager");
	}
}
