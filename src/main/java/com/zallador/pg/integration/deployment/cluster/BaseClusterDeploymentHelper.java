package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.aliases.AbstractAlias;
import com.zallador.pg.aliases.association.AliasServiceAssociationManager;
import com.zallador.pg.aliases.association.AssociatedServiceNames;
import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.apiportal.APIPortalCommunication;
import com.zallador.pg.apiportal.APIPortalCommunicationMgr;
import com.zallador.pg.centrasitecommunication.CSCommunicationManager;
import com.zallador.pg.centrasitecommunication.CentraSiteCommunication;
import com.zallador.pg.config.IPGServiceDeployer;
import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.eda.EDACommunication;
import com.zallador.pg.eda.EDACommunicationManager;
import com.zallador.pg.elasticsearch.ESCommunication;
import com.zallador.pg.elasticsearch.ESCommunicationManager;
import com.zallador.pg.integration.deployment.VirtualServiceDeployer;
import com.zallador.pg.integration.deployment.data.DeployedVsInfo;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.APIPortalCommunicationCache;
import com.zallador.pg.pgmen.cache.ApiKeysCache;
import com.zallador.pg.pgmen.cache.CSCommunicationCache;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.ConsumerApplicationsCache;
import com.zallador.pg.pgmen.cache.EDACommunicationCache;
import com.zallador.pg.pgmen.cache.ESCommunicationCache;
import com.zallador.pg.pgmen.cache.OAuth2TokensCache;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;
import com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache;
import com.zallador.pg.pgmen.cache.RuntimeAliasesCache;
import com.zallador.pg.pgmen.cache.VirtualServicesCache;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for providing services to deal with Cache notification messages.  
 */
public class BaseClusterDeploymentHelper {
    
	/**
	 * Shared logging resource; the listeners in this package log through it rather than defining
	 * their own.
	 */
	static final PGLoggingResources LOG_RES =
		new PGLoggingResources(BaseClusterDeploymentHelper.class, PGLoggingResources.LoggingFacility.CORE);    

	/**
	 * Delegates to CacheManager's static membership test and reads no cache state itself.
	 */
	boolean inACluster() {
		return CacheManager.isClusterMember();
	}

	/**
	 * Sets the "updating" cluster status to the local member if no other
	 * member holds it.  If the update is blocked, this method returns
	 * <code>false</code>
	 * @return whether or not the update is allowed
	 */
	boolean changeCacheStateIfUpdateAllowed() {
		// Starts as false, so a missing status cache counts as a blocked update and the caller
		// must skip it.
		boolean rc = false;
		ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache();
		if(cache != null)
			rc = cache.stateToUpdateIfAllowed();
		return rc;
	}

	/**
	 * Signals completion of a cache update operation.
	 */
	void stateToRunning() {
		// With no status cache there is nothing to reset, so this quietly does nothing.
		ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache();
		if(cache != null)
			cache.stateToRunning();
	}
	
	/**
	 * Updates the last service update time.
	 */
	void updateLastServiceUpdateTime() {
		PolicyGateway.getInstance().updateLastServiceUpdateTime();
	}
	
	/**
	 * Updates the last consumer update time.
	 */
	void updateLastConsumerUpdateTime() {
		PolicyGateway.getInstance().updateLastConsumerUpdateTime();
	}

	/**
	 * Updates the last registered consumer names update time.
	 */
	void updateLastRegisteredConsumerNamesUpdateTime() {
		PolicyGateway.getInstance().updateLastRegisteredConsumerNamesUpdateTime();
	}

	
	/**
	 * Tests to see that the provided string is a "good" status.  This is a very
	 * simple test to see that "OK" is part of the status.
	 * @param inStatus the status to test
	 * @return whether or not the provided status is "good"
	 */
	protected boolean goodStatus(String inStatus) {
		boolean rc = false;
		// A null or empty status is never good. Otherwise any status containing "OK" passes, e.g.
		// "200 OK". The test is case-sensitive, so "ok" fails.
		if(neitherNullNorEmpty(inStatus)) {
			rc = inStatus.contains("OK");
		}
		return rc;
	}
	
	/**
	 * Provide an instance of the appropriate deployer (virtual service or
	 * cache)
	 * @param inCacheFlag whether or not to use the clustered service deployer
	 * @return a deployer
	 */
	VirtualServiceDeployer createDeployer(boolean inCacheFlag) {
		// True gives a ClusteredServiceDeployer and false the plain deployer. Each call builds a
		// new instance through the overridable factories below.
		VirtualServiceDeployer returnDeployer = inCacheFlag ? getClusteredServiceDeployer() : getVirtualServiceDeployer();
		return returnDeployer;
	}
	
	/**
	 * Provides a clustered service deployer
	 * @return clustered service deployer instance
	 */
	protected ClusteredServiceDeployer getClusteredServiceDeployer() {
		// Protected so that a subclass can supply a different deployer.
		return new ClusteredServiceDeployer();
	}

	/**
	 * Provides a virtual service deployer
	 * @return virtual service deployer instance
	 */
	protected VirtualServiceDeployer getVirtualServiceDeployer() {
		return new VirtualServiceDeployer();
	}

	/**
	 * Runs the specified deployer against the virtual service information
	 * @param inInfo virtual service information
	 * @param inDeployer the deployer to use
	 */
	void exerciseDeployer(DeployedVsInfo inInfo, VirtualServiceDeployer inDeployer) {
		// Every Throwable, including Errors, is logged as fatal and swallowed. Callers never see a
		// deploy failure, and a loop calling this keeps going.
		try {
			inDeployer.deploy(inInfo);
		}
		catch(Throwable t) {
			Object[] params = new Object[] {"exerciseDeployer",
					t.getClass().getName(), t.getLocalizedMessage()};
			logger().fatal("0010.0078", params, t);
		}
	}
	
	/**
	 * Loads all virtual services into the key-value service cache.
	 */
	void loadServicesIntoCache() {
		VirtualServicesCache cache = CacheManager.inst().getVirtualServicesCache();
		// getServiceManager() looks the bean up again on each call, here and inside the loop.
		Enumeration<String> names = getServiceManager().names();
		while(names.hasMoreElements()) {
			String name = names.nextElement();
			Service nextSvc = getServiceManager().get(name);
			DeployedVsInfo newInfo = new DeployedVsInfo(nextSvc);
			cache.add(newInfo.getServiceName(), newInfo);
		}
		// Logs the manager's current size, not a count of entries added. The two match only if no
		// service changes while loading.
		logger().debug("0010.0094", getServiceManager().size());
	}
	
	/**
	 * Loads all Consumer Applications into the cache
	 */
	void loadConsumersIntoCache() {
		ConsumerApplicationsCache cache = CacheManager.inst().getConsumerApplicationsCache();
		Collection<Consumer> consumers = ConsumerManager.getInstance().getAllConsumers();
		for (Consumer nextConsumer : consumers) {
			cache.add(nextConsumer);
		}
		logger().debug("0010.0095", consumers.size());
	}
	
	/**
	 * Loads all Registered Consumer Names into the cache
	 */
	void loadRegisteredConsumerNamesIntoCache() {
		RegisteredConsumerNamesCache cache = CacheManager.inst().getRegisteredConsumerNamesCache();
		Collection<RegisteredConsumerNames> names = RegisteredConsumerNamesManager.getInstance().getAllRegisteredNames();
		for (RegisteredConsumerNames nextNames : names) {
			cache.addRegisteredConsumers(nextNames);
		}
		logger().debug("0010.0107", names.size());
	}

	/**
     * Loads all Aliases into the cache
     */
    public void loadAliasesIntoCache() {
        RuntimeAliasesCache cache = CacheManager.inst().getRuntimeAliasesCache();
        // Without an aliases controller nothing is loaded or logged, and the cache is left as it
        // was.
        if (AliasesBeanHelpher.getAliasesController() != null) {
            Collection<AbstractAlias> names = AliasesBeanHelpher.getAliasesController().getAllAliases();
            for (AbstractAlias nextNames : names) {
                cache.add(nextNames);
            }
            logger().debug("0010.0825", names.size());
        }
    }

    /**
     * Loads all AliasServiceAssociation into the cache
     */
    public void loadAliasServicesAssociationIntoCache() {
        RuntimeAliasServicesAssociationCache cache = CacheManager.inst().getRuntimeAliasServicesAssociationCache();
        Collection<AssociatedServiceNames> names = AliasServiceAssociationManager.getInstance().getAllAssociatedNames();
        for (AssociatedServiceNames nextNames : names) {
            cache.add(nextNames);
        }
        logger().debug("0010.0226", names.size());
    }

	/**
	 * Reloads a service from cache data into the runtime.
	 * @param inInfo the cache data for the service to reload
	 */
	void loadServiceFromCache(DeployedVsInfo inInfo) {
		// Reloads through the plain deployer, not the clustered one.
		VirtualServiceDeployer deployer = getVirtualServiceDeployer();
		try {
			exerciseDeployer(inInfo, deployer);
		}
		catch(Throwable t) {
			Object[] params = new Object[] {"loadServiceFromCache",
					t.getClass().getName(), t.getLocalizedMessage()};
			logger().fatal("0010.0165", params, t);
		}
	}
	
	/**
	 * Loads all API Keys into the cache
	 */
	void loadApiKeysIntoCache() {
		ApiKeysCache cache = CacheManager.inst().getApiKeysCache();
		Collection<Consumer> apiKeys = ConsumerManager.getInstance().getAllApiKeys();
		for (Consumer nextConsumer : apiKeys) {
			cache.add(nextConsumer);
		}
		logger().debug("0010.0747", apiKeys.size());
	}
	
    /**
     * Loads the CentraSite communication information into the cache
     */
    void loadCsCommunicationIntoCache() {
        CSCommunicationCache cache = CacheManager.inst().getCSCommunicationCache();
        CentraSiteCommunication csComm = CSCommunicationManager.getInstance().loadCSCommunicationFromProperties();
        cache.add(csComm);
    }
	
	/**
	 * Loads the OAuth2 tokens into the cache
	 */
	void loadOAuth2TokensIntoCache() {
		OAuth2TokensCache cache = CacheManager.inst().getOAuth2TokensCache();
		Collection<Consumer> allOAuth2Consumers = ConsumerManager.getInstance().getOAuthConsumerManager().getAllOAuthTokens();
		for (Consumer nextConsumer : allOAuth2Consumers) {
			cache.add(nextConsumer);
		}
		logger().debug("0010.0772", allOAuth2Consumers.size());
	}

    /**
     * Loads the Elasticsearch communication configuration into the cache
     */
    public void loadEsCommunicationIntoCache() {
        ESCommunicationCache cache = CacheManager.inst().getESCommunicationCache();
        ESCommunication esComm = ESCommunicationManager.getInstance().loadESCommunication();
        cache.setESCommunication(esComm);
    }
    
    /**
     * Loads the API portal communication information and configurations into the cache
     */
    public void loadAPIPortalDetailsIntoCache() {
        // Communication is loaded first, then the configurations. Both go into the same
        // APIPortalCommunicationCache.
        loadAPIPortalCommunicationIntoCache();
        loadAPIPortalCofigsIntoCache();
    }
    
    /**
     * Loads the EDA communication configuration
     */
    public void loadEdaCommunicationIntoCache() {
        EDACommunicationCache cache = CacheManager.inst().getEDACommunicationCache();
        EDACommunication edaCommn = EDACommunicationManager.getInstance().loadEDACommunication();
        cache.setEDACommunication(edaCommn);
    }

    /**
     * Loads the API portal communication information into the cache
     */
    public void loadAPIPortalCommunicationIntoCache() {
        APIPortalCommunicationCache cache = CacheManager.inst().getAPIPortalCommunicationCache();
        APIPortalCommunication apiportalComm = APIPortalCommunicationMgr.getInstance().loadAPIPortalCommunication();
        cache.addAPIPortalCommunication(apiportalComm);
    }
    
    /**
     * Load API Portal configurations into the cache
     */
    public void loadAPIPortalCofigsIntoCache() {
        APIPortalCommunicationCache cache = CacheManager.inst().getAPIPortalCommunicationCache();
        List<Map<String, Object>> configs = APIPortalCommunicationMgr.getInstance().loadAPIPortalConfigs();
        for(Map<String, Object> config : configs) {
        	cache.addAPIPortalConfig(config);
		}
    }

	/**
	 * Attempts to undeploy a service from the runtime.
	 * @param inSvcName service name
	 */
	void undeployService(String inSvcName) {
		// The bean is fetched before the deployed check, so it is looked up even when nothing gets
		// undeployed.
		IPGServiceDeployer deployer = (IPGServiceDeployer)ConfigUtil.getInstance().getBean("pgservicedeployer");
		// Only names known to the local ServiceManager are undeployed. An unknown name is only
		// logged at debug.
		if(isDeployed(inSvcName)) {
			try {
				logger().debug("0010.0167", inSvcName);
				deployer.undeploy(inSvcName);
			}
			catch(Exception e) {
				Object[] params = new Object[] {"undeployService",
						inSvcName, e.getClass().getName(), e.getLocalizedMessage()};
				logger().fatal("0010.0079", params, e);
			}
		}
		else
			logger().debug("0010.0168", inSvcName);
	}

	/**
	 * Tests to see that the provided string is neither <code>null</code> nor an empty string.
	 * @param inStr the string to test
	 * @return whether or not the string is non-empty
	 */
	static boolean neitherNullNorEmpty(String inStr) {
		return CollectionUtils.neitherNullNorEmpty(inStr);
	}

	/**
	 * Tests to see whether the provided string is either <code>null</code> or an empty string.
	 * @param inStr the string to test
	 * @return whether or not the string is null or empty
	 */
	static boolean nullOrEmpty(String inStr) {
		return CollectionUtils.eitherNullOrEmpty(inStr);
	}
	
	/**
	 * Tests to see if the specified service is deployed in this node already.
	 * @param inSvcName the service name to test
	 * @return whether or not the Service is deployed
	 */
	boolean isDeployed(String inSvcName) {
		return getServiceManager().contains(inSvcName);
	}
	
	/**
	 * Removes all the elements from the consumer application key/value object cache
	 * @return the number of the originally cached entires though removed (for logging purposes)
	 */
	static int emptyCaCache() {
		int returnCount = 0;
		ConsumerApplicationsCache cache = CacheManager.inst().getConsumerApplicationsCache();
		// Each listed entry is counted as it is removed by its name, so an empty cache returns 0.
		Set<Consumer> entries = cache.listEntries();
	    for (Consumer nextConsumer: entries) {
	    	cache.remove(nextConsumer.getName());
	    	returnCount++;
	    }
	    return returnCount;
	}
	
	/**
	 * Gets the logger instance.
	 * @return a logger instance
	 */
	static WmJournalLogger logger() {
		return LOG_RES.logger();
	}

	/**
	 * Looked up from ConfigUtil on every call and never held in a field.
	 */
	public ServiceManager getServiceManager() {
		return (ServiceManager)ConfigUtil.getInstance().getBean("serviceManager");
	}
}
