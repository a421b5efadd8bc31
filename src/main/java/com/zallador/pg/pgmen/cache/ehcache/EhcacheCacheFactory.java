/*
 * Hands out lazily built cache wrappers that all share one CacheManager facade, and reports
 * cluster identity and the controlling-node flag from the Ehcache manager behind a cluster manager
 * bean. Each getter builds its cache on first call, stores it in a field and returns that same
 * object until shutdownCaches clears the fields. The Ehcache manager is looked up again on each
 * call through the "clusterManager" bean, which init fetches and getCacheManager fetches again if
 * it is unset. destroy runs in a fixed order: stop the controlling-node indicator, close and clear
 * the caches, shut down the Ehcache manager, then drop the cluster manager reference.
 * registerCacheReplicators builds thirteen of the caches and gives each its own
 * TerracottaCacheEventReplication listener.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.APIPortalCommunicationCache;
import com.zallador.pg.pgmen.cache.ApiKeysCache;
import com.zallador.pg.pgmen.cache.CSCommunicationCache;
import com.zallador.pg.pgmen.cache.CacheFactory;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.ConsumerApplicationsCache;
import com.zallador.pg.pgmen.cache.EDACommunicationCache;
import com.zallador.pg.pgmen.cache.ESCommunicationCache;
import com.zallador.pg.pgmen.cache.IntervalNotificationCache;
import com.zallador.pg.pgmen.cache.MetricAccumulatorCache;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;
import com.zallador.pg.pgmen.cache.VirtualServicesCache;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;

import java.util.Collection;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterScheme;
import net.sf.ehcache.cluster.ClusterSchemeNotAvailableException;
import net.sf.ehcache.event.TerracottaCacheEventReplication;

/**
 * Implementation of cache factory interface for Ehcache caches.
 */
public class EhcacheCacheFactory
extends CacheFactory {
	/**
	 * Logging resources shared by every instance; the debug and info calls below pass message keys
	 * such as "0203.0050" to its logger.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources( EhcacheCacheFactory.class,
			                                                                    PGLoggingResources.LoggingFacility.MEN_CACHE  );
	/**
	 * Read once per instance from the shared logging resources, as is the class loader below.
	 */
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    public static final String BEAN_NAME = "ehCacheFactory";
    public static final String UNKNOWN_CACHE_MGR_NAME = "UNKNOWN";


	/**
	 * Created in init; until then isControllingNodeInCluster returns false.
	 */
	ControllingNodeIndicator controlIndicator = null;
	/**
	 * Facade handed to every cache wrapper built below, so all of them share one manager.
	 */
	protected CacheManager cacheFacade = null;
	/**
	 * Set by init, fetched again by getCacheManager if still null, and cleared at the end of
	 * destroy.
	 */
	Clusterable clusterMgr = null;
	/**
	 * Stays UNKNOWN until a lookup finds an Ehcache manager; getCacheManager overwrites it on
	 * every call, and getManagerName only looks the name up while it is still UNKNOWN.
	 */
	String cacheMgrName = UNKNOWN_CACHE_MGR_NAME;
	/**
	 * One field per cache kind, each null until its getter first runs and null again after
	 * shutdownCaches.
	 */
	EhVirtualServicesCache vsCache;
	EhRuntimePolicyCacheImpl policyCache;
	EhRegisteredConsumerNamesCache rcnCache;
	EhcacheClusterStatusCache statusCache;
	EhcacheConsumerApplicationsCache cacCache;
	EhcacheMetricAccumulatorCache macCache;
	EhcacheIntervalNotificationCache incCache;
	EhcacheApiKeysCache apiKeysCache;
	EhcacheCSCommunicationCache csCommunicationCache;
	EhcacheOAuth2TokensCache oauth2TokensCache;
	EhcacheESCommunicationCache esCommCache;
	EhcacheAPIPortalCommunicationCache apiportalCommCache;
	EhcacheEDACommunicationCache edaCommCache;
	EhcacheRuntimeAliasesCache runtimeAliasesCache;
	EhcacheRuntimeAliasServicesAssociationCache runtimeAliasServicesAssociationCache;

	/**
	 * Constructor to set the cache manager facade object.
	 * @param inFacade
	 */

	public EhcacheCacheFactory(CacheManager inFacade){
		this.cacheFacade = inFacade;

	}

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(){
    	// Must run before destroy, because shutdownControllingNodeIndicator calls shutdown on this
    	// object directly.
    	controlIndicator = new ControllingNodeIndicator();
    	this.clusterMgr = (Clusterable) ConfigUtil.getInstance().getBean("clusterManager");
    }

    /**
     * @return the currently active Ehcache cache manager
     */
    protected net.sf.ehcache.CacheManager getCacheManager(){
    	net.sf.ehcache.CacheManager returnMgr = null;
    	// Covers a factory whose init was never called or whose cluster manager was cleared by
    	// destroy: the bean is fetched again here.
    	if (clusterMgr == null){
    		this.clusterMgr = (Clusterable) ConfigUtil.getInstance().getBean("clusterManager");

    	}

    	// With no cluster manager bean, the method returns null and callers fall back to values
    	// such as "noManager" or "noCluster".
    	if ( clusterMgr != null)
    		returnMgr = clusterMgr.getDefaultCacheManager();


    	// Side effect on every lookup: the cached name follows the current manager, or goes back
    	// to UNKNOWN when none is found.
    	this.cacheMgrName = returnMgr == null ? UNKNOWN_CACHE_MGR_NAME : returnMgr.getName();
    	return returnMgr;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy() {
    	// Logged first, while the manager still exists, so getManagerName can still resolve a real
    	// name.
    	LOG_RES.logger().debug( "0203.0050", new Object[] {getManagerName()} );

    	// The indicator is stopped before any cache is closed.
    	shutdownControllingNodeIndicator();

    	// Caches are closed before the Ehcache manager shuts down in the next step.
    	shutdownCaches();

    	shutdownCacheManager();

    	// Dropping the reference means a later getCacheManager call fetches the bean again instead
    	// of reusing the old one.
    	this.clusterMgr = null;
    }

   /**
     * shutdown the Controlling Node Indicator
     */
    private void shutdownControllingNodeIndicator() {
    	// Uses the indicator built in init.
    	this.controlIndicator.shutdown();
    }

    /**
     * shutdown each of the caches
     */
    protected void shutdownCaches() {
    	LOG_RES.logger().debug( "0203.0050", new Object[] {getManagerName()} );

    	// Each non-null cache is closed in turn; a null field means its getter never ran.
    	try {
	    	if ( this.vsCache != null )
	    		this.vsCache.close();
	    	if ( this.policyCache != null )
	    		this.policyCache.close();
	    	if ( this.rcnCache != null )
	    		this.rcnCache.close();
	    	if ( this.statusCache != null )
	    		this.statusCache.close();
	    	if ( this.cacCache != null )
	    		this.cacCache.close();
	    	if( this.macCache != null )
	    		this.macCache.close();
	    	if( this.incCache != null )
	    		this.incCache.close();
	    	if (this.runtimeAliasesCache != null) {
	    		this.runtimeAliasesCache.close();
	    	}
	    	if (this.runtimeAliasServicesAssociationCache != null) {
	    		this.runtimeAliasServicesAssociationCache.close();
	    	}
	    	if ( this.csCommunicationCache != null )
	    		this.csCommunicationCache.close();
	    	if ( this.apiKeysCache != null )
	    		this.apiKeysCache.close();
	    	if ( this.oauth2TokensCache != null )
	    		this.oauth2TokensCache.close();
    	}
    	finally {
		    // Runs even if a close throws, so every field is cleared and the next getter call
		    // builds and opens a new cache.
		    vsCache = null;
			policyCache = null;
			rcnCache = null;
			statusCache = null;
			cacCache = null;
			macCache = null;
			incCache =  null;
			runtimeAliasesCache = null;
			runtimeAliasServicesAssociationCache = null;
			csCommunicationCache = null;
			apiKeysCache = null;
			oauth2TokensCache = null;
			esCommCache = null;
			apiportalCommCache = null;
			edaCommCache = null;
    	}

    }

    /**
     * shutdowns the given cache manager.
     */
    private void shutdownCacheManager() {
     	// Resolves the manager again through the cluster manager, which destroy has not yet
     	// cleared at this point.
     	net.sf.ehcache.CacheManager cMgr = getCacheManager();
     	if ( cMgr != null )
     		cMgr.shutdown();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalMemberName(){
    	// Name and uid are the same string here; see getLocalMemberUid for how it is derived.
    	return getLocalMemberUid();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLocalMemberUid(){
     	net.sf.ehcache.CacheManager cMgr = getCacheManager();
     	// A missing manager yields "noManager", which is not empty, so the fallback below only
     	// applies when a manager exists but reports a null or empty cluster UUID.
     	String mgrUuid = cMgr == null ?  "noManager" : cMgr.getClusterUUID();
     	String returnStr = mgrUuid;
     	if (CollectionUtils.eitherNullOrEmpty(mgrUuid)) {
     		// Fallback for a manager with no cluster UUID: use the GUID of its
     		// "ClusterStatusCache" Ehcache, or "unknown" if the manager holds no cache of that
     		// name.
     		Ehcache csCache = cMgr.getEhcache("ClusterStatusCache");
     		returnStr = csCache == null ? "unknown" : csCache.getGuid();
     	}
     	return returnStr;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String memberUidToName(String inUid) {
    	// Returned unchanged both when no cluster can be resolved and when no node id matches the
    	// argument.
    	String returnStr = "noCluster";
    	CacheCluster cl = getCacheCluster();
    	if (cl != null) {
    		Collection<ClusterNode> nodes = cl.getNodes();
    		// An empty node list is treated as a lone local member, so the answer is this member's
    		// own name whatever uid was passed.
    		if (nodes.size() == 0)
    			returnStr = getLocalMemberName();
    		else
	    		for (ClusterNode nextNode : nodes){
	    			// The loop does not stop at the first match, so if two nodes shared an id the
	    			// later one's hostname would win; for nodes A with id "n1" and B with id "n2",
	    			// passing "n2" returns B's hostname.
	    			if (nextNode.getId().equals(inUid))
	    				returnStr = nextNode.getHostname();
	    		}
    	}
    	return returnStr;
    }

    /**
     * @return the Ehcache CacheCluster object for the active configuration.
     */
    private CacheCluster getCacheCluster() {
    	return getCacheCluster(getCacheManager());
    }
    /**
     * @return the Ehcache CacheCluster object for the active configuration.
     */
    private static CacheCluster getCacheCluster(net.sf.ehcache.CacheManager inMgr) {
    	CacheCluster returnCluster = null;
    	// A null manager gives a null cluster, which callers treat as "no cluster".
    	if (inMgr == null)
    		return returnCluster;
    	try {
    		// Terracotta is tried first; when that scheme is not available, the catch below logs
    		// it at info level and falls back to the NONE scheme.
    		returnCluster = inMgr.getCluster(ClusterScheme.TERRACOTTA);
    	}
    	catch (ClusterSchemeNotAvailableException csnae) {
    		//no terracotta it would seem
    		Object[] params = { "EhcacheCacheFactory", csnae.getClass().getName() };
    		LOG_RES.logger().info( "0203.0071", params);
    		returnCluster = inMgr.getCluster(ClusterScheme.NONE);
    	}
		return returnCluster;
    }

     /**
      * Returns true if this node is the controlling node in the cluster.
      *
      * @return true if this node is controlling
      */
    @Override
     public boolean isControllingNodeInCluster() {

         // Guards against a factory used before init, when no indicator exists yet.
         return this.controlIndicator == null ? false : this.controlIndicator.isControllingNodeInCluster();
     }


/* (non-Javadoc)
 * @see com.zallador.pg.pgmen.cache.CacheFactory#traceDump()
 */
@Override
public void traceDump() {
	if (LOG_RES.logger().isTraceEnabled()) {
	}

}

	private String getManagerName(){
		 // Looks the name up only while it is still UNKNOWN, so after the first success destroy
		 // can log the name without another lookup.
		 if (UNKNOWN_CACHE_MGR_NAME.equals(this.cacheMgrName)){
			 net.sf.ehcache.CacheManager cMgr = getCacheManager();
		     this.cacheMgrName = cMgr == null ? UNKNOWN_CACHE_MGR_NAME : cMgr.getName();
		 }
		 return this.cacheMgrName;
	}

	/**
	 * Each getter is called first so that its field is non-null and opened before addListener runs
	 * on that field directly.
	 */
	public void registerCacheReplicators(){
		this.getVirtualServicesCache();
		// Every cache gets its own new listener object; none is shared between caches.
		vsCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug( "0203.0074", new Object[] {"VirtualServicesCache" } );

		this.getConsumerApplicationsCache();
		cacCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug( "0203.0074", new Object[] {"ConsumerApplicationsCache" } );

		this.getRegisteredConsumerNamesCache();
		rcnCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug( "0203.0074", new Object[] {"RegisteredConsumerNamesCache" } );

		this.getApiKeysCache();
		apiKeysCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug( "0203.0074", new Object[] {"ApiKeysCache" } );

		this.getCSCommunicationCache();
		csCommunicationCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug( "0203.0074", new Object[] {"CSCommunicationCache" } );

		this.getOAuth2TokensCache();
		oauth2TokensCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug( "0203.0074", new Object[] {"OAuth2TokensCache" } );

		this.getIntervalNotificationCache();
		incCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug( "0203.0074", new Object[] {"IntervalNotificationCache" } );

		this.getClusterStatusCache();
		statusCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug( "0203.0074", new Object[] {"ClusterStatusCache" } );
		
		this.getRuntimeAliasesCache();
		runtimeAliasesCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug( "0203.0074", new Object[] {"RuntimeAliasesCache" } );
		
		this.getRuntimeAliasServicesAssociationCache();
		runtimeAliasServicesAssociationCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug( "0203.0074", new Object[] {"RuntimeAliasesServicesAssociationCache" } );
		
		this.getESCommunicationCache();
		esCommCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug( "0203.0074", new Object[] {"ESCommunicationCache" } );

		this.getAPIPortalCommunicationCache();
		apiportalCommCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug( "0203.0074", new Object[] {"APIPortalCommunicationCache" } );
	
		this.getEDACommunicationCache();
		edaCommCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug( "0203.0074", new Object[] {"EDACommunicationCache" } );

	}
	
	


	/**
	 * @return the apiKeysCache
	 */
	@Override
	public ApiKeysCache getApiKeysCache() {
		// Same pattern for every cache: build on first call, then reuse the stored object until
		// shutdownCaches clears it.
		if ( apiKeysCache == null )
			apiKeysCache = initApiKeysCache();
		return apiKeysCache;
	}

	/**
	 * Creates, and opens a EhcacheApiKeysCache object.
	 * @return
	 */
	private EhcacheApiKeysCache initApiKeysCache() {
		// Built on the shared facade and opened before it is returned, so a getter never hands out
		// an unopened cache.
		EhcacheApiKeysCache returnCache = new EhcacheApiKeysCache(this.cacheFacade);
		returnCache.open();
		return returnCache;
	}

	@Override
	public CSCommunicationCache getCSCommunicationCache(){
		// Each call to registerCacheReplicators reaches this getter, so after the first call it
		// always returns the stored cache.
		if ( csCommunicationCache == null )
			csCommunicationCache = initCSCommunicationCache();
		return csCommunicationCache;
	}

	private EhcacheCSCommunicationCache initCSCommunicationCache() {
		EhcacheCSCommunicationCache returnCache = new EhcacheCSCommunicationCache(this.cacheFacade);
		returnCache.open();
		return returnCache;
	}

	/**
	 * Returns the OAuth2TokensCache.
	 * @return the OAuth2TokensCache
	 */
	@Override
	public EhcacheOAuth2TokensCache getOAuth2TokensCache() {
		// Returns the concrete Ehcache type rather than an interface, unlike most getters here.
		if ( this.oauth2TokensCache == null )
			this.oauth2TokensCache = initOauth2TokensCache();
		return this.oauth2TokensCache;
	}

	/**
	 * Creates, opens and returns an OAuth2TokensCache object.
	 * @return the OAuth2TokensCache object.
	 */
	private EhcacheOAuth2TokensCache initOauth2TokensCache() {
		EhcacheOAuth2TokensCache returnCache = new EhcacheOAuth2TokensCache(this.cacheFacade);
		returnCache.open();
		return returnCache;
	}

	@Override
	public EhcacheRuntimeAliasesCache getRuntimeAliasesCache() {
		// Same lazy build-and-open pattern; shutdownCaches closes and clears this cache along with
		// the others.
		if ( runtimeAliasesCache == null ) {
			runtimeAliasesCache = initRuntimeAliasesCache();
		}
		return runtimeAliasesCache;
	}
	
	private EhcacheRuntimeAliasesCache initRuntimeAliasesCache() {
		EhcacheRuntimeAliasesCache returnCache = new EhcacheRuntimeAliasesCache(this.cacheFacade);
		returnCache.open();
		return returnCache;
	}
	
	@Override
	public EhcacheRuntimeAliasServicesAssociationCache getRuntimeAliasServicesAssociationCache() {
		// Lazily built like the rest; registerCacheReplicators calls it before attaching a
		// listener.
		if ( runtimeAliasServicesAssociationCache == null ) {
			runtimeAliasServicesAssociationCache = initRuntimeAliasServicesAssociationCache();
		}
		return runtimeAliasServicesAssociationCache;
	}
	
	private EhcacheRuntimeAliasServicesAssociationCache initRuntimeAliasServicesAssociationCache() {
		EhcacheRuntimeAliasServicesAssociationCache returnCache = new EhcacheRuntimeAliasServicesAssociationCache(this.cacheFacade);
		returnCache.open();
		return returnCache;
	}


	/**
	 * Returns the RegisteredConsumerNamesCache
	 * @return the RegisteredConsumerNamesCache
	 */
	@Override
	public RegisteredConsumerNamesCache getRegisteredConsumerNamesCache() {
		// Created and opened through initRegisteredConsumerNamesCache on first use.
		if ( this.rcnCache == null )
			this.rcnCache = initRegisteredConsumerNamesCache();
		return this.rcnCache;
	}

	/**
	 * Creates, opens, and returns a EhRegisteredConsumerNamesCache object.
	 * @return object newly minted
	 */
	private EhRegisteredConsumerNamesCache initRegisteredConsumerNamesCache() {
		EhRegisteredConsumerNamesCache returnCache = new EhRegisteredConsumerNamesCache(this.cacheFacade);
		returnCache.open();
		return returnCache;
	}

	@Override
	public ClusterStatusCache getClusterStatusCache() {
	    // Cluster status entries live in this cache; getLocalMemberUid reads the Ehcache named
	    // "ClusterStatusCache" straight from the manager instead.
	    if ( this.statusCache == null )
	        this.statusCache = initClusterStatusCache();
	    return this.statusCache;
	}

	private EhcacheClusterStatusCache initClusterStatusCache () {
		EhcacheClusterStatusCache returnCache = new EhcacheClusterStatusCache(this.cacheFacade);
		returnCache.open();
		return returnCache;
	}
	/**
	 * Returns the ConsumerApplicationsCache
	 * @return the ConsumerApplicationsCache
	 */
	@Override
	public ConsumerApplicationsCache getConsumerApplicationsCache() {
		// Built on first request with the shared facade, then reused.
		if ( this.cacCache == null )
			this.cacCache = initConsumerApplicationsCache();
		return this.cacCache;
	}

	/**
	 * Creates, opens, and returns a EhcacheConsumerApplicationsCache object.
	 * @return object newly minted
	 */
	private EhcacheConsumerApplicationsCache initConsumerApplicationsCache() {
		EhcacheConsumerApplicationsCache returnCache = new EhcacheConsumerApplicationsCache(this.cacheFacade);
		returnCache.open();
		return returnCache;
	}

	/**
	 * Returns the VirtualServicesCache for this cache manager.
	 * @see com.zallador.pg.pgmen.cache.CacheFactory#getVirtualServicesCache()
	 * @return the VirtualServicesCache
	 */
	@Override
	public VirtualServicesCache getVirtualServicesCache() {
		// registerCacheReplicators calls this getter first, before any other cache.
		if ( vsCache == null )
			vsCache = initVirtualServicesCache();
		return vsCache;
	}
	/**
	 * Creates, and opens a VirtualServicesCache object.
	 * @return newly minted VirtualServicesCache object
	 */
	private EhVirtualServicesCache initVirtualServicesCache() {
		EhVirtualServicesCache returnCache = new EhVirtualServicesCache(this.cacheFacade);
		returnCache.open();
		return returnCache;
	}
	/**
	 * @return the EhcacheMetricAccumulatorCache object.
	 */
	@Override
	public MetricAccumulatorCache getMetricAccumulatorCache() {
		// Not among the caches given a replication listener in registerCacheReplicators, but still
		// closed and cleared on shutdown.
		if (macCache == null)
			macCache = initMetricAccumulatorCache();
		return macCache;
	}

	/**
	 * creates, and initializes this cache object.
	 * @return the instantiation
	 */
	private EhcacheMetricAccumulatorCache initMetricAccumulatorCache() {
		EhcacheMetricAccumulatorCache returnCache = new EhcacheMetricAccumulatorCache(this.cacheFacade);
		returnCache.open();
		return returnCache;
	}

	@Override
	public IntervalNotificationCache getIntervalNotificationCache(){
		// Lazily created and opened; shutdownCaches closes it.
		if ( incCache == null)
			incCache = initIntervalNotificationCache();
		return incCache;
	}

	private EhcacheIntervalNotificationCache initIntervalNotificationCache() {
		EhcacheIntervalNotificationCache returnCache = new EhcacheIntervalNotificationCache(this.cacheFacade);
		returnCache.open();
		return returnCache;
	}
	/**
	 * @return the RuntimePolicyCache object.
	 */
	@Override
	public RuntimePolicyCache getControlCache() {
		// Returns the runtime policy cache; the field is policyCache even though the getter is
		// named getControlCache.
		if (policyCache == null)
			policyCache = initRuntimePolicyCache();
		return policyCache;
	}

	/**
	 * Creates and initializes this cache object.
	 * @return the instantiation
	 */
	private EhRuntimePolicyCacheImpl initRuntimePolicyCache() {
		EhRuntimePolicyCacheImpl returnCache = new EhRuntimePolicyCacheImpl(this.cacheFacade);
		returnCache.open();
		return returnCache;
	}

	/**
	 * Returns an instantiation of ESCommunicationCache
	 * @return an instantiation of ESCommunicationCache
	 */
	@Override
	public ESCommunicationCache getESCommunicationCache() {
		// Unlike the caches above, this getter builds the wrapper without calling open, as do the
		// two getters that follow.
		if(esCommCache == null)
			esCommCache = new EhcacheESCommunicationCache(this.cacheFacade);
		return esCommCache;
	}

	/**
	 * Returns an instantiation of APIPortalCommunicationCache
	 * @return an instantiation of APIPortalCommunicationCache
	 */
	@Override
	public APIPortalCommunicationCache getAPIPortalCommunicationCache() {
		// Built directly with the shared facade on first call, with no open step, and reused
		// afterwards.
		if(apiportalCommCache == null)
			apiportalCommCache = new EhcacheAPIPortalCommunicationCache(this.cacheFacade);
		return apiportalCommCache;
	}

	/**
	 * Returns an instantiation of EDACommunicationCache
	 * @return an instantiation of EDACommunicationCache
	 */
	@Override
	public EDACommunicationCache getEDACommunicationCache() {
		// Constructed on first request without open; registerCacheReplicators calls this getter
		// before adding its listener.
		if(edaCommCache == null)
			edaCommCache = new EhcacheEDACommunicationCache(this.cacheFacade);	
		return edaCommCache;
	}

}
