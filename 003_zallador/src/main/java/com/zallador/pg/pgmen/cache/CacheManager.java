package com.zallador.pg.pgmen.cache;

import com.zallador.apigateway.tasks.ArchiveAndPurgeStatus;
import com.zallador.pg.cache.ServiceResultPayloadUnit;
import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.pgmen.cache.ignite.IgniteCacheFactory;

/**
 * Process-wide singleton from instance(); the factory comes from the cacheFactoryProvider bean
 * unless setCacheFactory replaces it.
 */
public class CacheManager extends BaseCacheManager {
	// sentinel marking that the lock timeout in milliseconds has not been computed yet
	private static final int INITIAL_TIMEOUT_MILLIS = -23;

	private CacheManager() {
	}

	/**
	 * volatile is required for the double-checked locking in instance(), so other threads never
	 * see a partly built object.
	 */
	private volatile static CacheManager _me = null;

    private int _lockTimeoutMillis = INITIAL_TIMEOUT_MILLIS;
	private int _lockTimeOut = 30; // Default timeout is 30 seconds
	private int _retryCount = 1; // only one retry by default

	/** override the cache factory instance that may have been injected or constructed automatically */
	public void setCacheFactory(CacheFactory cacheFactory)
	{
		// Must be a CacheFactory, because getCacheFactory casts to it.
		this._cacheFactory = cacheFactory;
	}

	protected PgMenCacheFactory initCacheFactory()
	{
		CacheFactoryProvider factoryProvider = (CacheFactoryProvider) ConfigProvider.getInstance().getBeanProvider().getBean(CacheFactoryProvider.BEAN_NAME);
		// Returns whatever the provider built in initialize, which is null before initialize has
		// run.
		return factoryProvider.getCacheFactory();
	}

	public String getClusterUUID() {
		return getCacheFactory().getLocalMemberUid();
	}

	public void destroy() {
        // Only drops the reference; the factory itself is destroyed through
        // CacheFactoryProvider.destroy.
        this._cacheFactory = null;
	}

	public static boolean isClusterMember() {
		Clusterable clusterMgr = (Clusterable) ConfigProvider.getInstance().getBeanProvider().getBean("clusterManager");
		// A missing clusterManager bean counts as not clustered.
		return (clusterMgr != null && clusterMgr.isClustered());
	}

	public static CacheManager instance() {
		if (_me == null) {
			synchronized (CacheManager.class) {
				if (_me == null)
					_me = new CacheManager();
			}
		}

		return _me;
	}

	/**
	 * Return the cluster status cache from the cache factory.
	 *
	 * @return the {@link ClusterStatusCache}
	 */
	public synchronized ClusterStatusCache getClusterStatusCache() {
		return getCacheFactory().getClusterStatusCache();
	}

	/**
	 * Return the {@link IClusterNotifierCache} from the cache factory.
	 *
	 * @return the {@link IClusterNotifierCache}
	 */
	public synchronized IClusterNotifierCache getClusterNotifierCache() {
		return getCacheFactory().getClusterNotifierCache();
	}

	/**
	 * Return the service result {@link IGenericCache} from the cache factory.
	 * 
	 * @return the {@link ServiceResultPayloadUnit} based cache
	 */
	public synchronized IGenericCache<ServiceResultPayloadUnit> getServiceResultCache() {
		return getCacheFactory().getServiceResultCache();
	}

	/**
	 * Return the archive and purge status {@link IGenericCache} from the cache factory.
	 * 
	 * @return the {@link ArchiveAndPurgeStatus} based cache
	 */
	public IGenericCache<ArchiveAndPurgeStatus> getArchiveAndPurgeStatusCache() {
		return getCacheFactory().getArchiveAndPurgeStatusCache();
	}

	public int getLockTimeOut() {
		return _lockTimeOut;
	}

	public void setLockTimeOut(int timeout) {
		_lockTimeOut = timeout;
	}

	public int getRetryCount() {
		return _retryCount;
	}

	public void setRetryCount(int count) {
		_retryCount = count;
	}

    /**
     * get the cluster lock timeout for cache operations,
     * which may be negative (indicating no timeout) expressed as milliseconds (timeoutSec*1000)
     * @return millisecond representation of the value
     */
    public int getLockTimeOutMillis()
    {
        // Computed once: 30 seconds gives 30000, while zero or negative values are kept as they
        // are (-1 stays -1, meaning no timeout). setLockTimeOut calls made after the first call
        // are not picked up.
        if (_lockTimeoutMillis == INITIAL_TIMEOUT_MILLIS)
        {
            int to = getLockTimeOut();
            if (to > 0)
            {
                to *= 1000;
            }
            _lockTimeoutMillis = to;
        }
        return _lockTimeoutMillis;
    }

	@Override
	protected CacheFactory getCacheFactory() {
		// Throws ClassCastException if the base class holds a factory that is not a CacheFactory.
		return (CacheFactory)super.getCacheFactory();
	}

	// TODO: this should not be needed, but we need to take care of the ignite-related peculiarities
	public boolean isIgnite()
	{
		return (getCacheFactory() instanceof IgniteCacheFactory);
	}

    /**
     * Number of active or locally known nodes in the cluster.
     * @return number of nodes in the cluster
     */
    public int getClusterNodeCount()
    {
        return getCacheFactory().getClusterNodeCount();
    }


	/**
	 * Cluster/node states
	 */
	public enum State
	{
		STARTED,
		STOPPED,
		STOPPED_ON_FAILURE,
		SEGMENTED,
		UNKNOWN
	}

	/**
	 * get health state of cache cluster
	 * @return state of the cluster
	 */
	public State getClusterHealthState()
	{
		return getCacheFactory().getClusterHealthState();
	}
}
