/*
 * Creates Ehcache-backed cache wrappers on demand, opens each one, and keeps it in a field so
 * later calls reuse the same instance. All wrappers share the injected Ehcache CacheManager, so
 * setCacheManager must run before any getter. init must run before destroy, because destroy shuts
 * down the controlling-node indicator that init creates. destroy tears things down in a fixed
 * order: first the indicator, then the cached wrappers, then the Ehcache manager and the
 * process-wide cache manager singleton. registerCacheReplicators builds three of the caches and
 * then attaches Terracotta replication listeners to them.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.apigateway.tasks.ArchiveAndPurgeStatus;
import com.zallador.pg.cache.ServiceResultPayloadUnit;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.CacheFactory;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.ControllingNodeIndicator;
import com.zallador.pg.pgmen.cache.DenyByIPForFailedAuthCache;
import com.zallador.pg.pgmen.cache.IClusterNotifierCache;
import com.zallador.pg.pgmen.cache.IClusterSynchronizationCache;
import com.zallador.pg.pgmen.cache.IGenericCache;
import com.zallador.pg.pgmen.cache.IntervalNotificationCache;
import com.zallador.pg.pgmen.cache.MetricAccumulatorCache;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;
import com.zallador.pg.utils.CollectionUtils;

import java.util.List;
import java.util.Map;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.event.TerracottaCacheEventReplication;

/**
 * Ehcache specific implementation of the {@link CacheFactory} abstraction for
 * MEN.
 * 
 */
public class EhcacheCacheFactory implements CacheFactory {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EhcacheCacheFactory.class, ILoggerProvider.LoggingFacility.MEN_CACHE);

	/**
	 * The class loader of this factory's logging resources.
	 */
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	/**
	 * Stays null until init runs. isControllingNodeInCluster treats null as "not controlling", but
	 * shutdownControllingNodeIndicator calls it directly.
	 */
	ControllingNodeIndicator controlIndicator = null;
	/**
	 * "UNKNOWN" marks a name that has not been resolved yet. getManagerName replaces it once a
	 * manager is present.
	 */
	private String cacheMgrName = "UNKNOWN";
	private CacheManager ehcacheManager;
	private EhcacheClusterStatusCache statusCache;
	private EhcacheClusterNotifierCache notifierCache;
	private EhcacheGenericCache<ServiceResultPayloadUnit> serviceResultCache;
	private IGenericCache<ArchiveAndPurgeStatus> archiveAndPurgeCache;
	EhcacheRuntimePolicyCache policyCache;
	EhcacheMetricAccumulatorCache macCache;
	EhcacheIntervalNotificationCache incCache;
	private EhDenyByIPForFailedAuthCache ehDenyByIPForFailedAuthCache;

	/**
	 * Standard bean init method.
	 */
	public void init() {
		this.controlIndicator = new ControllingNodeIndicator(this);
	}

	/**
	 * Provide a name for the resource bundle that this implementation should
	 * use to retrieve log messages from.
	 */
	protected String getBundleName() {
		return LOG_RES.bundleName();
	}

	/**
	 * Setter for a reference to an Ehcache cache manager that this factory
	 * instance will delegate to.
	 * 
	 * @param cacheManager
	 *            cache manager
	 */
	public void setCacheManager(CacheManager cacheManager) {
		this.ehcacheManager = cacheManager;
	}

	/**
	 * Getter for a reference to an Ehcache cache manager that this factory
	 * instance will delegate to.
	 * 
	 * @return cache manager
	 */
	public CacheManager getCacheManager() {
		return ehcacheManager;
	}

	/**
	 * Destroy this cache factory and Ehcache manager.
	 */
	@Override
	public void destroy() {
		// Indicator first, then the wrappers, then the manager, so nothing is closed while a cache
		// built on the manager is still open.
		LOG_RES.logger().debug("0203.0050", new Object[]{getManagerName()});
		shutdownControllingNodeIndicator();
		shutdownCaches();
		shutdownCacheManager();
	}
	
	private void shutdownControllingNodeIndicator() {
		controlIndicator.shutdown();
	}

	/**
	 * Closes only the wrappers that were actually created. The finally block clears every listed
	 * field even if a close throws, so later getter calls build and open fresh wrappers.
	 */
	protected void shutdownCaches() {
		LOG_RES.logger().debug("0203.0050", new Object[]{getManagerName()});
		try {
			if (statusCache != null) {
				statusCache.close();
			}
			if (notifierCache != null) {
				notifierCache.close();
			}
			if (serviceResultCache != null) {
				serviceResultCache.close();
			}
			// This field is typed as the interface, so only the Ehcache implementation has a close
			// to call. instanceof is also false for null, which covers the not-yet-created case.
			if (archiveAndPurgeCache instanceof EhcacheGenericCache) {
				((EhcacheGenericCache<?>) archiveAndPurgeCache).close();
			}
			if (macCache != null) {
				macCache.close();
			}
			if (incCache != null) {
				incCache.close();
			}
			if (policyCache != null) {
				policyCache.close();
			}
		} finally {
			statusCache = null;
			notifierCache = null;
			serviceResultCache = null;
			archiveAndPurgeCache = null;
			macCache = null;
			incCache = null;
			policyCache = null;
		}
	}

	private void shutdownCacheManager() {
		final CacheManager cMgr = getCacheManager();
		if (cMgr != null) {
			cMgr.shutdown();
		}
		// Runs whether or not an Ehcache manager was set, so the shared cache manager singleton is
		// always destroyed along with this factory.
		com.zallador.pg.pgmen.cache.CacheManager.instance().destroy();
	}

	/**
	 * Alias kept for callers that ask for a member name; it yields the same value as the UID.
	 */
	public String getLocalMemberName() {
		return getLocalMemberUid();
	}

	/**
	 * @see com.zallador.pg.pgmen.cache.CacheFactory#getLocalMemberUid()
	 */
	@Override
	public String getLocalMemberUid() {
		final CacheManager cMgr = getCacheManager();
		// Without a manager the result is "noManager". With one, the cluster UUID is tried first.
		String memberUid = cMgr == null ? "noManager" : cMgr
				.getClusterUUID();
		// If the UUID is null or empty, the GUID of the "ClusterStatusCache" cache is used
		// instead, or "unknown" if no cache with that name exists. Example: manager present, UUID
		// "" leads to the GUID of that cache.
		if (CollectionUtils.eitherNullOrEmpty(memberUid) && cMgr != null) {
			// Try to get the member GUID directly off the cache.
			final Ehcache csCache = cMgr
					.getEhcache("ClusterStatusCache");
			memberUid = csCache == null ? "unknown" : csCache.getGuid();
		}
		return memberUid;
	}

	/**
	 * @return true iff this node was marked as the controlling node in the cluster at the time we checked last.
	 */
	public boolean isControllingNodeInCluster() {
		return controlIndicator == null ? false : controlIndicator.isControllingNodeInCluster();
	}

	private String getManagerName() {
		// Resolved lazily and stored. While there is no manager the name stays "UNKNOWN" and is
		// looked up again on the next call.
		if ("UNKNOWN".equals(cacheMgrName)) {
			cacheMgrName = ehcacheManager == null ? "UNKNOWN"
					: ehcacheManager.getName();
		}
		return cacheMgrName;
	}
	
	/**
	 * Takes care of establishing cache replication.
	 */
	public void registerCacheReplicators() {
		// These getter calls are made for their side effect: they ensure statusCache,
		// notifierCache and incCache are non-null before addListener dereferences them.
		getClusterStatusCache();
		statusCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug("0203.0074", new Object[]{"ClusterStatusCache"});
		
		getClusterNotifierCache();
		notifierCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug("0203.0074", new Object[]{"ClusterNotifierCache"});

		getIntervalNotificationCache();
		incCache.addListener(new TerracottaCacheEventReplication());
		LOG_RES.logger().debug("0203.0074", new Object[]{"IntervalNotificationCache"});
	}

	/**
	 * @see com.zallador.pg.pgmen.cache.CacheFactory#getClusterStatusCache()
	 */
	@Override
	public ClusterStatusCache getClusterStatusCache() {
		// Lazy creation with no synchronization. Two threads that both see null could each create
		// and open a wrapper, and the last assignment wins.
		if (statusCache == null) {
			statusCache = initClusterStatusCache();
		}
		return statusCache;
	}

	/**
	 * @see com.zallador.pg.pgmen.cache.CacheFactory#getClusterNotifierCache()
	 */
	@Override
	public IClusterNotifierCache getClusterNotifierCache() {
		if (notifierCache == null) {
			notifierCache = initClusterNotifierCache();
		}
		return notifierCache;
	}

	/**
	 * @see com.zallador.pg.pgmen.cache.CacheFactory#getServiceResultCache()
	 */
	@Override
	public IGenericCache<ServiceResultPayloadUnit> getServiceResultCache() {
		if (this.serviceResultCache == null) {
			this.serviceResultCache = initServiceResultCache();
		}
		return this.serviceResultCache;
	}
	
	/**
	 * @see com.zallador.pg.pgmen.cache.CacheFactory#getArchiveAndPurgeStatusCache()
	 */
	@Override
	public IGenericCache<ArchiveAndPurgeStatus> getArchiveAndPurgeStatusCache() {
		if (this.archiveAndPurgeCache == null) {
			this.archiveAndPurgeCache = initArchiveAndPurgeCache();
		}
		return this.archiveAndPurgeCache;
	}

	private EhcacheClusterStatusCache initClusterStatusCache() {
		EhcacheClusterStatusCache returnCache = 
				new EhcacheClusterStatusCache(getCacheManager(), getLocalMemberUid());
		returnCache.open();
		return returnCache;
	}

	private EhcacheClusterNotifierCache initClusterNotifierCache() {
		EhcacheClusterNotifierCache returnCache = 
				new EhcacheClusterNotifierCache(getCacheManager());
		returnCache.open();
		return returnCache;
	}

	private EhcacheGenericCache<ServiceResultPayloadUnit> initServiceResultCache() {
		EhcacheGenericCache<ServiceResultPayloadUnit> src = 
				new EhcacheGenericCache<>("MediatorServicesResultsCache", getCacheManager());
		src.open();
		return src;
	}

	private EhcacheGenericCache<ArchiveAndPurgeStatus> initArchiveAndPurgeCache() {
		EhcacheGenericCache<ArchiveAndPurgeStatus> aup = 
				new EhcacheGenericCache<>("EventsArchiveAndPurgeStatusCache", getCacheManager());
		aup.open();
		return aup;
	}

	public MetricAccumulatorCache getMetricAccumulatorCache() {
		if (this.macCache == null) {
			this.macCache = initMetricAccumulatorCache();
		}
		return this.macCache;
	}

	/**
	 * Same pattern as the other init methods: construct around the manager, open, then hand the
	 * instance to the getter to store.
	 */
	private EhcacheMetricAccumulatorCache initMetricAccumulatorCache() {
		EhcacheMetricAccumulatorCache returnCache = 
				new EhcacheMetricAccumulatorCache(getCacheManager());
		returnCache.open();
		return returnCache;
	}

	public IntervalNotificationCache getIntervalNotificationCache() {
		if (this.incCache == null) {
			this.incCache = initIntervalNotificationCache();
		}
		return this.incCache;
	}

	private EhcacheIntervalNotificationCache initIntervalNotificationCache() {
		EhcacheIntervalNotificationCache returnCache = 
				new EhcacheIntervalNotificationCache(getCacheManager());
		returnCache.open();
		return returnCache;
	}

	/**
	 * Returns the runtime policy cache. The name differs from the type it hands out, but the lazy
	 * create-open-store pattern is the same.
	 */
	public RuntimePolicyCache getControlCache() {
		if (this.policyCache == null) {
			this.policyCache = initRuntimePolicyCache();
		}
		return policyCache;
	}

	private EhcacheRuntimePolicyCache initRuntimePolicyCache() {
		EhcacheRuntimePolicyCache returnCache = 
				new EhcacheRuntimePolicyCache(getCacheManager());
		returnCache.open();
		return returnCache;
	}

	public DenyByIPForFailedAuthCache getDenyByIpForFailedAuthCache() {
		if (ehDenyByIPForFailedAuthCache == null) {
			// Built without an open step. Its base class looks up the Ehcache cache by name on
			// every access, and shutdownCaches neither closes nor clears this field.
			ehDenyByIPForFailedAuthCache = new EhDenyByIPForFailedAuthCache(getCacheManager());
		}
		return ehDenyByIPForFailedAuthCache;
	}

	/**
	 * @see com.zallador.pg.pgmen.cache.CacheFactory#getClusterNodeCount()
	 */
	@Override
	public int getClusterNodeCount() {
		// Creates the notifier cache if needed, casts it to IClusterSynchronizationCache and
		// counts its cluster UIDs. The cast throws ClassCastException if the implementation does
		// not implement that interface.
		return ((IClusterSynchronizationCache)this.getClusterNotifierCache()).getClusterUIDs().size();
	}

	@Override
	public List<Map<String, String>> getClusterHosts() {
		// Always returns null, so callers must handle a missing host list.
		return null;
	}

	@Override
	public com.zallador.pg.pgmen.cache.CacheManager.State getClusterHealthState() {
		// Always returns null, so callers must treat the health state as unavailable.
		return null;
	}
}
