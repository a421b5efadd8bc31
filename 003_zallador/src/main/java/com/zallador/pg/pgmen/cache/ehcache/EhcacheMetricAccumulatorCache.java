package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.KeyedOperation;
import com.zallador.pg.pgmen.cache.MetricAccumulatorCache;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.collectors.MacMap;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;

import java.util.List;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * Implementation of MEN's accumulator cache that uses Ehcache
 * 
 *
 */
public class EhcacheMetricAccumulatorCache extends MetricAccumulatorCache {
	
	/** The base helper for setting things up and utility stuff. */
	private EhcacheCacheImplementationBase baseHelper = null;

	/**
	 * Constructor for the ehcache implementation of the accumulator cache
	 * 
	 * @param cacheManager
	 */
	public EhcacheMetricAccumulatorCache(final CacheManager cacheManager) {
		// The helper supplies both the cache named "MetricAccumulatorCache" and the keyed write
		// locks used by every mutating method below.
		this.baseHelper = new EhcacheCacheImplementationBase("MetricAccumulatorCache", cacheManager);
	}

    /**
     * On shutdown, dispose the cache.  Any events held there are gone.
     * 
     */
    @Override
	public void close() {
    	// (EhCache is using TCCL to load MyPartition.class for MyPartition.converter.type=Java type. To match the Cache config.)
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
			// After dispose the cache cannot be used again, and any accumulators it held are lost.
			this.getCache().dispose();
        }
    }
    
    /**
     * Go get the collection of map of accumulators
     * 
     * @param inKey
     * @return map of accumulator
     */
    @Override
	protected MacMap<MacMapHashkey, Accumulator> retrieveMacMap(final String inKey) {
		// (EhCache is using TCCL to load MyPartition.class for MyPartition.converter.type=Java type. To match the Cache config.)
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
 			MacMap<MacMapHashkey, Accumulator> returnMap = null;
 			// The lookup runs inside the class loader scope so that stored values can be
 			// deserialized against the cache config.
 			final Element elem = this.getCache().get(inKey);
 			// A missing key yields null rather than an empty map, so callers must handle null.
 			if (elem != null) {
 				// Unchecked cast; it holds only while putAccumulatorMap is the sole writer of
 				// values under these keys.
 				returnMap = (MacMap<MacMapHashkey, Accumulator>)elem.getValue();
 			}
 			return returnMap;
        }
    }
    
    /**
     * Implementation that locks around the consumeMatched logic.
     * 
     * If to be used for cluster neighbors, would have to lock around all the 
     * service code involved in determining if period is over.
     * 
     * @inherited javadoc
     */
    @Override
	public Accumulator incrementBreachCount(final String inServiceName, final MacMapHashkey inHashkey) throws PgMenException {
    	// A one-slot array lets the anonymous operation hand back a result, since captured locals
    	// must be effectively final.
    	final Accumulator[] returnAccums = new Accumulator[1];
    	// Locks on the service name, so this call is serialized with add, remove and event updates
    	// for the same service.
    	this.baseHelper.executeWithTimedWriteLock(new KeyedOperation<String>(inServiceName) {
            @Override
            public void run() {
                returnAccums[0] = incrementBreachNoLock(inServiceName, inHashkey); 
            }
        },"incrementBreachCount");

		
		// Still null if run() was never executed inside the lock.
		return returnAccums[0];
	}
    
    /**
     * Replace the given map with the given key in the cache.
     * 
     * @param inCacheKey
     * @param inMap
     */
    @Override
	protected void putAccumulatorMap(final String inCacheKey, final MacMap<MacMapHashkey, Accumulator> inMap) {
		// (EhCache is using TCCL to load MyPartition.class for MyPartition.converter.type=Java type. To match the Cache config.)
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
			this.getCache().put(new Element(inCacheKey, inMap));
        }
    }
    
    /**
     * Implementation of method that acquires key-level lock and defers to main logic
     * in doUpdate().
     * 
     * @inherited javadoc
     */
    @Override
    public void updateAccumulator(final String inCacheKey, final MacMapHashkey inHashkey, final Accumulator accumulator) throws PgMenException {
    	// The lock key here is the cache key, so this call only excludes operations that lock on
    	// the same string.
    	this.baseHelper.executeWithTimedWriteLock(new KeyedOperation<String>(inCacheKey) { 
            @Override
            public void run() {
                doUpdate(inCacheKey, inHashkey, accumulator); 
            }
        }, "updateAccumulator");
    }
    
    /**
     * Implementation of method that acquires key-level lock and defers to doAdd() to 
     * perform actual work.  
     * 
     * @inherited javadoc
     */
    @Override
    public void addAccumulator(final PolicyAction inAction, final List<String> inNames) throws PgMenException {

    	// These values are read once, before taking the lock, and are then captured by the
    	// operation as final locals.
    	final MacMapHashkey hashKey = inAction.getMacHashKey();
    	final String macCacheKey = inAction.getMacCacheKey();
    	final String serviceName = inAction.getServiceName();
    	final String collectionKey = inAction.getCollectionKey();
    	final String serviceDisplayName = inAction.getServiceDisplayName();
    	final String apiVersion = inAction.getApiVersion();
       	
    	this.baseHelper.executeWithTimedWriteLock(new KeyedOperation<String>(serviceName) {
            @Override
            public void run() {
            	doAdd(hashKey, macCacheKey, inNames, serviceName, collectionKey, serviceDisplayName, apiVersion);
            }
        }, "addAccumulator");
    }
    
    /**
     * Implementation that locks on API name, then defers to main logic.
     * If this cache is eventually to be clustered, will have to have
     * locks around the logic that decides which node runs this method. This
     * needs to be done in both the implementation of XchgEvent eviction for
     * the Event cache and the method described here. 
     * 
     * @inherited javadoc
     */
    @Override
    public List<Accumulator> removeAccumulators(final String inServiceName,
			final List<MacMapHashkey> inKeys, final boolean inRemoveAll)
			throws PgMenException {
    	// Java forbids generic array creation, so a raw List array is used with the unchecked
    	// warning suppressed.
    	@SuppressWarnings("unchecked")
        final List<Accumulator>[] accsListArray = new List[1];
    	// Both removeAccumulators overloads lock on the service name.
    	this.baseHelper.executeWithTimedWriteLock(new KeyedOperation<String>(inServiceName) {
            @Override
            public void run() {
                accsListArray[0] = doRemoveAccumulators(inServiceName, inKeys, inRemoveAll); 
            }
        }, "removeAccumulators");

		return accsListArray[0];
	}
    
    /**
    * Implementation that locks on API name, then defers to main logic.
     * 
     * @inherited javadoc
     */
    @Override
    public List<Accumulator> removeAccumulators(final PolicyActionKey inActionKey) throws PgMenException {
    	@SuppressWarnings("unchecked")
        final List<Accumulator>[] accsListArray = new List[1];
        final String svcName = inActionKey.getServiceName();
        this.baseHelper.executeWithTimedWriteLock(new KeyedOperation<String>(svcName) {
            @Override
            public void run() {
                accsListArray[0] = doRemoveAccumulators(svcName, inActionKey); 
            }
        }, "removeAccumulators");
        return accsListArray[0];
    }
    
    /**
     * Implementation of method that acquires key-level lock and defers to main logic 
     * in doAddEvents() to do the work.
     *
     * @param inServiceName
     * @param inEventList of events
     * @throws PgMenException
     */
    @Override
    public void addEventsToAccumulators(final String inServiceName,
			final List<ServiceInvokeEvent> inEventList) throws PgMenException {
    	this.baseHelper.executeWithTimedWriteLock(new KeyedOperation<String>(inServiceName) {
            @Override
            public void run() {
                doAddEvents(inServiceName, inEventList); 
            }
        }, "addEventsToAccumulators");
    }
    
    /**
     * Implementation of method that locks around the main policy check logic.
     * 
     * @inherited javadoc 
     */
    @Override
    public List<Accumulator> findAlertedAccumulators(final MacMapHashkey inHashKey, final IPolicyInfo inInfo, 
    		final PolicyAction inAction, final PolicyActionKey inPolicyKey) throws PgMenException {
    	
    	@SuppressWarnings("unchecked")
		final List<Accumulator>[] accsListArray = new List[1];
    	// The lock key is taken from the policy's API id.
    	final String serviceName = inInfo.getApiId();
    	this.baseHelper.executeWithTimedWriteLock(new KeyedOperation<String>(serviceName) {
            @Override
            public void run() {
                accsListArray[0] = doFindAccumulators(inHashKey, inInfo, inAction, inPolicyKey); 
            }
        }, "findAlertedAccumulators");
		return accsListArray[0];
    }
    
    /**
     * Simple helper method returns this cache's underlying cache object.
     * 
     * @return the underlying cache
     */
    @Override
	protected Ehcache getCache() {
        return this.baseHelper.getCache();
    }

}
