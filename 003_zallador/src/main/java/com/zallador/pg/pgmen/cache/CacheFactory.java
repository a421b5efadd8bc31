package com.zallador.pg.pgmen.cache;

import com.zallador.apigateway.tasks.ArchiveAndPurgeStatus;
import com.zallador.pg.cache.ServiceResultPayloadUnit;

import java.util.List;
import java.util.Map;

/**
 * Cache names and element caps shared by IgniteCacheFactory and EhcacheCacheFactory;
 * CacheFactoryProvider decides which of the two backs CacheManager.
 */
public interface CacheFactory extends PgMenCacheFactory {
  
    
    public final static String CACHENAME_EVENTS_ARCHIVEANDPURGE_CACHE = "EventsArchiveAndPurgeStatusCache";
    public final static String CACHENAME_CLUSTER_NOTIFIER_CACHE     = "ClusterNotifierCache";
    public final static String CACHENAME_METRICS_ACCUMULATOR_CACHE  = "MetricAccumulatorCache";
    public final static String CACHENAME_CLUSTER_STATUS_CACHE       = "ClusterStatusCache";
    public final static String CACHENAME_RUNTIME_POLICY_CACHE		= "RuntimePolicyCache";
    public final static String CACHENAME_INTERVAL_NOTIFICATION_CACHE = "IntervalNotificationCache";
    public final static String CACHENAME_SERVICE_RESULT_CACHE = "MediatorServicesResultsCache";
    public final static String CACHENAME_DENY_BY_IP_FOR_FAILED_AUTH_CACHE = "DenyByIPForFailedAuthCache";
    
    /** time to live attribute in service result cache */
    public final static String SERVICE_RESULT_CACHE_ELEMENT_TIMETOLIVE = "ServiceResultCacheElementTimeToLive";
    
    /**
     * Attribute name by which service result cache entries are searched.
     */
    public final static String SERVICE_RESULT_CACHE_SEARCH_ATTRIBUTE = "virtualServiceName";
    public final static String UNKNOWN_CACHE_MGR_NAME    = "UNKNOWN";
    
    /**
     * 30000 plus 15000 gives 45000.
     */
    public final static int CACHE_LOCK_TIMEOUT = 30000 + 15000;
    
    /**
     * Element caps: 10*10 is 100, 10*1000 is 10000 and 10*10*1000 is 100000, so the runtime policy
     * and deny-by-IP caches hold ten times more than those sized with 10*1000.
     */
    public final static int MAX_ELEMENTS_CLUSTER_NOTIFIER_CACHE    = 10*10;
    public final static int MAX_ELEMENTS_METRIC_ACCUMULATOR_CACHE  = 10*1000;
    public final static int MAX_ELEMENTS_CLUSTER_STATUS_CACHE      = 10*10;
    public final static int MAX_ELEMENTS_RUNTIME_POLICY_CACHE      = 10*10*1000;
    public final static int MAX_ELEMENTS_SERVICES_RESULTS_CACHE    = 10*1000;
    public final static int MAX_ELEMENTS_EVENTS_ARCHIVE_AND_PURGE_STATUS_CACHE = 10*1000;
    public final static int MAX_ELEMENTS_INTERVAL_NOTIFICATION_CACHE    = 10*1000;
    public final static int MAX_ELEMENTS_DENY_BY_IP_FOR_FAILED_AUTH_CACHE= 10*10*1000;

    /**
     * Obtain the {@link ClusterStatusCache} from the cache factory 
     * @return cluster status cache
     */
    public ClusterStatusCache getClusterStatusCache();

    /**
     * Obtain the {@link IClusterNotifierCache} from the cache factory
     * @return cluster notifier cache
     */
    public IClusterNotifierCache getClusterNotifierCache();

    /**
     Return the service result {@link IGenericCache} from the cache factory.
    */
    public IGenericCache<ServiceResultPayloadUnit> getServiceResultCache();
    
    /**
     * Counterpart of getServiceResultCache for ArchiveAndPurgeStatus entries.
     */
    public IGenericCache<ArchiveAndPurgeStatus> getArchiveAndPurgeStatusCache();
    
    String getLocalMemberUid();

    /**
     * Releases the cache resources; CacheFactoryProvider.destroy calls it, whereas
     * CacheManager.destroy only drops its reference.
     */
    void destroy();

    /**
     * number of active (or locally known) cluster members for this node (including itself)
     * @return total cluster size including this node
     */
    int getClusterNodeCount();
    
    /**
     * all the host aliases for this node in the cluster
     * @return aliases for this cluster
     */
    List<Map<String, String>> getClusterHosts();

    /**
     * health state of cluster
     * @return cluster health state
     */
    CacheManager.State getClusterHealthState();

}
