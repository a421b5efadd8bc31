package com.zallador.pg.pgmen.cache;

import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.cache.ehcache.EhcacheCacheFactory;
import com.zallador.pg.util.ConfigUtil;

/**
 * The static cache helper.
 */
public class CacheManager
{
	/**
	 * Name used in trace logging of initialization.
	 */
	public static final String CACHE_BEAN_NAME = "PgMenSharedCacheManager";
	
	/**
	 * Protected so a subclass such as the mock can install its own singleton.
	 */
	protected static CacheManager _me = null;
	
	/**
	 * -23 is a sentinel meaning the millisecond value has not been computed yet. It is separate
	 * from _lockTimeOut, which holds seconds.
	 */
	protected int _lockTimeout = -23;
	
    protected static final PGLoggingResources LOG_RES= new PGLoggingResources(
			CacheManager.class,
			PGLoggingResources.LoggingFacility.MEN_CACHE);
	
	/**
	 * Used so a PgMenException resolves its message from the same bundle and loader as the log.
	 */
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	
	protected CacheFactory _cacheFactory = null;
	
	/**
	 * Seconds; the default of 30 becomes 30000 ms in getLockTimeOutMillis.
	 */
	protected int _lockTimeOut = 30;
	
	protected int _retryCount = 1;
	
	
	/**
	 * Only logs; the cache factory is built lazily on first access, not here.
	 */
	public void init()
		throws Exception
	{
		LOG_RES.logger().trace("0203.0004",CACHE_BEAN_NAME);
	}
	
	
	protected void lazyInit()
		throws PgMenException
	{
		LOG_RES.logger().trace("0203.0004",CACHE_BEAN_NAME);
		// Any Throwable, including Errors and bad casts, is logged and rethrown as PgMenException.
		try
		{
			Clusterable clusterMgr = (Clusterable) ConfigUtil.getInstance().getBean("clusterManager");
			
			CacheFactory factory = initCacheFactory(clusterMgr);
            factory.init();
            _cacheFactory = factory;

		}
		catch(Throwable t)
		{
			 LOG_RES.logger().error("0203.0001",
					new Object[]{this.getClass().getName(),t.getMessage()},t);
			throw new PgMenException(BUNDLE_NAME,"0203.0001",new Object[]{this.getClass().getName(), t.getMessage()}, t,CLASS_LOADER);
		}
	}
	
	/**
	 * Constructs the actual implementation of the {@link CacheFactory}.
	 * 
	 * @return Default is the Ehcache factory instance. 
	 */
	protected CacheFactory initCacheFactory(Clusterable inClusterMgr)
	{
        EhcacheCacheFactory returnFactory = (EhcacheCacheFactory) ConfigUtil.getInstance().getBean("ehCacheFactory");
        // Replicators are registered only on a configured factory bean and only in cluster mode;
        // the fallback factory below never gets them.
        if ( ( returnFactory != null ) && (isClusterMember()) )
            returnFactory.registerCacheReplicators();
		if ( returnFactory == null )
		{
			 // ... no configured factory bean, fall back to a default one.
            LOG_RES.logger().info("0203.0314");
			returnFactory = new EhcacheCacheFactory(this);
		}
		return returnFactory;
	}
	
	
	/**
	 * Clears the factory and the singleton, so the next inst() creates a fresh manager that
	 * initializes again on demand.
	 */
	public void destroy()
	{
	    _cacheFactory = null;
	    _me = null;
	}
	
	
	/**
	 * Non-infrastructure call to determine if this class is operating in a clustered
	 * configuration.
	 * 
	 * @return <code>true</code> If the clusterable PgMen Spring-bean exists and it
	 * is set :isClustered:.
	 */
	public static boolean isClusterMember()
	{
		Clusterable clusterMgr = (Clusterable) ConfigUtil.getInstance().getBean("clusterManager");
		// A missing clusterManager bean means not clustered.
		return ((clusterMgr != null) && clusterMgr.isClustered());
	}
	

	/**
	 * Returns the singleton instance of this class.
	 * 
	 * @return The singleton cache manager. May not be <code>null</code>.
	 */
	public static synchronized CacheManager inst()
	{
		// Created on first use.
		if ( _me == null )
			_me = new CacheManager();
		
		return _me;
	}


    /**
     * Returns a reference to the cache, keyed by consumer application name, that holds
     * the current enforcement data for all of the consumers identified.
     * 
     * @return A reference to the cache of consumer enforcement policy information.
     * This may be <code>null</code>.
     */
    public synchronized RuntimePolicyCache getControlCache()
    {
        // Synchronized so concurrent first calls share one lazyInit under this instance's lock.
        return getCacheFactory().getControlCache();
    }
    
    
    /**
     * Returns the metric cache from the correct cache factory.
     * @return May be <code>null</code>.
     */
    public synchronized MetricAccumulatorCache getMetricAccumulatorCache()
    {
        return getCacheFactory().getMetricAccumulatorCache();
    }
    
    
    
    
    
    
    /**
     * @return The properly initialized cache of interval notifications.  This may be
     * <code>null</code>.
     */
    public synchronized IntervalNotificationCache getIntervalNotificationCache()
    {
        return getCacheFactory().getIntervalNotificationCache();
    }
    
    
    
    
    /**
     * @return The properly initialized cache of virtual services.  This may be
     * <code>null</code>.
     */
    public synchronized VirtualServicesCache getVirtualServicesCache()
    {
        return getCacheFactory().getVirtualServicesCache();
    }
    
    /**
     * Returns the consumer applications cache from the correct cache factory.
     * 
     * @return The consumer applications cache. May be <code>null</code>.
     */
    public synchronized ConsumerApplicationsCache getConsumerApplicationsCache()
    {
    	return getCacheFactory().getConsumerApplicationsCache();
    }
    
    
    /**
     * Returns the API keys cache from the correct cache factory.
     * 
     * @return The API keys cache. May be <code>null</code>.
     */
    public synchronized ApiKeysCache getApiKeysCache()
    {
        return getCacheFactory().getApiKeysCache();       
    }
    
    
    /**
	 * Returns the CentraSiteCommunication details cache. There is only one cache
	 * of this type so no key is needed.
	 * 
	 * @return The cache for details about CentraSite communications. May be <code>null</code>
	 * if the cache factory doesn't support over-riding it.
	 */
	public synchronized CSCommunicationCache getCSCommunicationCache()
	{
		return getCacheFactory().getCSCommunicationCache();
	}
	
	
	/**
	 * Returns the OAuth2Tokens cache.
	 * 
	 * @return The cache for details about oauth2 communications. May be <code>null</code>
	 * if the cache factory doesn't support over-riding it.
	 */
	public synchronized OAuth2TokensCache getOAuth2TokensCache()
	{
		return getCacheFactory().getOAuth2TokensCache();
	}
    
    
    /**
     * Note that the cluster status cache contains a value that may become <code>null</code>,
     * so you must always call this method in order to make sure that you don't get stuck
     * with a dangling reference.
	 * 
	 * @return The cluster status cache. This value may be <code>null</code>.
	 */
	public synchronized ClusterStatusCache getClusterStatusCache()
	{
		return getCacheFactory().getClusterStatusCache();
	}

	
	/**
	 * Note that the consumer cache contains a value that may become <code>null</code>.
	 * Make sure that you don't get stuck with a dangling reference.
	 * 
	 * @return The registered consumer names cache. This value may be <code>null</code>.
	 */
	public synchronized RegisteredConsumerNamesCache getRegisteredConsumerNamesCache()
	{
		return getCacheFactory().getRegisteredConsumerNamesCache();
	}
	
	
    /**
	 * Returns the RuntimeAliasesCache cache from the correct cache factory.
	 * 
	 * @return May be <code>null</code>.
	 */
	public synchronized RuntimeAliasesCache getRuntimeAliasesCache()
	{
		return getCacheFactory().getRuntimeAliasesCache();
	}
    
	
	/**
	 * Returns the RuntimeAliasServicesAssociationCache cache from the correct cache factory. 
	 * @return May be <code>null</code>.
	 */
	public synchronized RuntimeAliasServicesAssociationCache getRuntimeAliasServicesAssociationCache()
	{
		return getCacheFactory().getRuntimeAliasServicesAssociationCache();
	}
	
	/**
	 * Returns the ESCommunicationCache cache from the 
	 * correct cache factory
	 */
	public synchronized ESCommunicationCache getESCommunicationCache()
	{
		return getCacheFactory().getESCommunicationCache();
	}

	/**
	 * Returns the APIPortalCommunicationCache from the correct cache factory
	 */
	public synchronized APIPortalCommunicationCache getAPIPortalCommunicationCache()
	{
		return getCacheFactory().getAPIPortalCommunicationCache();
	}
	
	/**
	 * Returns the EDACommunicationCache from the correct cache factory
	 */
	public synchronized EDACommunicationCache getEDACommunicationCache()
	{
		return getCacheFactory().getEDACommunicationCache();
	}
	
	

	/**
	 * Looks up the configured amount of time the PG Men cache should wait for a
	 * clustered cache lock before it just fails.
	 * 
	 * @return The lock timeout in seconds.
	 */
	public int getLockTimeOut()
	{
		return _lockTimeOut;
	}


	/**
	 * Sets the local lock timeout value to help synchronize all of the cache
	 * members within a cluster context.  Note that this value is in seconds.
	 * 
	 * @param timeout The count is seconds of how much time to wait for
	 * the shared cluster lock.
	 */
	public void setLockTimeOut(int timeout)
	{
		_lockTimeOut = timeout;
	}


	/**
	 * Gets the number of times that we should retry getting the cache lock.
	 * 
	 * @return The retry count.
	 */
	public int getRetryCount()
	{
		return _retryCount;
	}


	/**
	 * Sets the maximum number of retries we should use when cluster-locking the
	 * cache connection.
	 * 
	 * @param count The absolute number of tries we should attempt to acquire the lock.
	 */
	public void setRetryCount(int count)
	{
		_retryCount = count;
	}
	
	
	/**
	 * Looks up the lock timeout value, in millis, for this cache manager.
	 * The value is computed once from the seconds setting and then kept.
	 * 
	 * @return The time to wait, in milliseconds, for the shared cache lock.
	 */
	public int getLockTimeOutMillis()
	{
		// Computed once from the singleton's seconds setting, for example 30 becomes 30000. A
		// non-positive value such as 0 is kept unconverted.
		if ( _lockTimeout == -23 )
		{
			int to = inst().getLockTimeOut();
			if ( to > 0 )
			    to = (to * 1000);
			_lockTimeout = to;
		}
		return _lockTimeout;
	}
	
	
	
	/**
	 * Looks up whether or not the running instance of the server is the controlling node in
	 * the cluster.  If the cache is not yet configured AND we are about to ask for it,
	 * force it to lazy-init.
	 * 
	 * @return TRUE if this instance of PG Men is the controlling node in the cluster.
	 */
	public boolean isControllingNodeInCluster()
	{
		// Not synchronized, yet may still trigger lazyInit. Because getCacheFactory declares no
		// exception, PgMenException is unchecked and propagates from here and from every getter.
		return getCacheFactory().isControllingNodeInCluster();	
	}

	
	/**
	 * Looks up the local member name and returns it.
	 * 
	 * @return The cluster member name for this member. Will never be 
	 * <code>null</code>.
	 */
	public String getLocalMemberName()
	{
		return getCacheFactory().getLocalMemberName();
	}
	
	
	/**
	 * Looks up the local member and returns its Uid.
	 * 
	 * @return The cluster member Uid for this member or the degenerate
	 * Uid if the member is not part of a cluster.
	 */
	public String getLocalMemberUid()
	{
		return getCacheFactory().getLocalMemberUid();
	}
	
	/**
	 * Converts the supplied uid into an understandable cluster member name.
     * Note that this must return a non-null value so when the cluster does not
     * exist or is not initialized, the name must reflect the degenerate member
     * name.
     * 
     * @param inUid The uid to convert to a name. May be <code>null</code>.
     * @return The cluster member name that identifies the member or the 
     * degenerate member name if the member is not identified.
	 */
	public String memberUidToName(String inUid)
	{
		return getCacheFactory().memberUidToName(inUid);
	}
	
	/**
	 * Tells the cache factory to dump the contents of the caches to the logs.
	 */
	public void traceDump()
	{
		getCacheFactory().traceDump();
	}

	
	/**
	 * Accessor that filters out a <code>null</code> cache factory.  If the 
	 * internal cache factory is not set then force configuration.
	 * 
	 * @return May not be <code>null</code>.
	 */
	private synchronized CacheFactory getCacheFactory()
	{
		if ( _cacheFactory == null )
		{
			lazyInit(); // ... will throw an exception if any problems
		}
		// Non-null once lazyInit returns normally.
		return _cacheFactory;
	}

	/**
	 * Returns the singleton instance of this class: {@link #inst()}.
	 */
	public static CacheManager instance()
	{
		return inst();
	}

	/**
	 * @return the uid of the local cluster member
	 */
	public String getClusterUUID()
	{
		return getLocalMemberUid();
	}

	/**
	 * Health states of the cache cluster, as the cache factories report them.
	 */
	public enum State
	{
		STARTED,
		STOPPED,
		STOPPED_ON_FAILURE,
		SEGMENTED,
		UNKNOWN
	}

	/** Acquire a connection to the cache. */
	public DenyByIPForFailedAuthCache getDenyByIPForFailedAuthCache()
	{
		// May return null, because the factory's default for this cache returns null.
		return getCacheFactory().getDenyByIpForFailedAuthCache();
	}
}
