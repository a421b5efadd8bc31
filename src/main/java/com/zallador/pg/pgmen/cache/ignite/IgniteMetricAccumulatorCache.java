/*
 * Provides a metric accumulator cache on Ignite through a composed IgniteCacheImplementationBase
 * helper rather than through inheritance. Every public operation wraps its lock-free worker in a
 * timed write lock, keyed mostly by a service or API id and labelled with the operation name.
 * Values computed inside the lock are passed out through one-element arrays. The storage hooks
 * getCache, retrieveMacMap and putAccumulatorMap all use the helper's single transactional cache
 * of MacMaps keyed by string.
 */
package com.zallador.pg.pgmen.cache.ignite;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.KeyedOperation;
import com.zallador.pg.pgmen.cache.MetricAccumulatorCache;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.collectors.MacMap;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;

import java.util.List;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;

public class IgniteMetricAccumulatorCache extends MetricAccumulatorCache {

	private IgniteCacheImplementationBase<String, MacMap<MacMapHashkey, Accumulator>> baseHelper;

	public IgniteMetricAccumulatorCache(Ignite igniteRuntime) {
		baseHelper = 
				new IgniteCacheImplementationBase<>("MetricAccumulatorCache", igniteRuntime);
		// The cache is created here, before any operation, because every hook reads the helper's
		// cache field.
		baseHelper.createCache(true, CacheAtomicityMode.TRANSACTIONAL, 10000);
	}

	@Override
	public Accumulator incrementBreachCount(final String inServiceName, final MacMapHashkey macHashkey) {
		// Anonymous classes cannot assign outer locals, so the result is passed back through this
		// array; it stays null if run never executes.
		final Accumulator[] returnAccums = new Accumulator[1];
		baseHelper.executeWithTimedWriteLock(new KeyedOperation<String>(inServiceName) {
			@Override
			public void run() {
				returnAccums[0] = incrementBreachNoLock(inServiceName, macHashkey);
			}
		}, "incrementBreachCount");
		return returnAccums[0];
	}

	@Override
	public void updateAccumulator(final String macCacheKey, final MacMapHashkey macMapHashkey,
			final Accumulator accumulator) {
		// Unlike the other operations, this one locks on the mac cache key rather than on a
		// service name.
		baseHelper.executeWithTimedWriteLock(new KeyedOperation<String>(macCacheKey) {
			@Override
			public void run() {
				doUpdate(macCacheKey, macMapHashkey, accumulator);
			}
		}, "updateAccumulator");
	}

	@Override
	public void addAccumulator(final PolicyAction inAction, final List<String> inNames) {
		// The action's keys and names are captured before locking, and the lock is keyed by its
		// service name.
		final MacMapHashkey hashKey = inAction.getMacHashKey();
		final String macCacheKey = inAction.getMacCacheKey();
		final String serviceName = inAction.getServiceName();
		final String collectionKey = inAction.getCollectionKey();
		final String serviceDisplayName = inAction.getServiceDisplayName();
		final String apiVersion = inAction.getApiVersion();
		baseHelper.executeWithTimedWriteLock(new KeyedOperation<String>(serviceName) {
			@Override
			public void run() {
				doAdd(hashKey, macCacheKey, inNames, serviceName, collectionKey, serviceDisplayName, apiVersion);
			}
		}, "addAccumulator");
	}

	@Override
	public List<Accumulator> removeAccumulators(final String inServiceName, final List<MacMapHashkey> inKeys,
			final boolean inRemoveAll) {
		// Generic array creation is not allowed, so a raw List array is cast, which needs the
		// unchecked suppression.
		@SuppressWarnings("unchecked")
		final List<Accumulator>[] accsListArray = new List[1];
		baseHelper.executeWithTimedWriteLock(new KeyedOperation<String>(inServiceName) {
			@Override
			public void run() {
				accsListArray[0] = doRemoveAccumulators(inServiceName, inKeys, inRemoveAll);
			}
		}, "removeAccumulators");
		return accsListArray[0];
	}

	@Override
	public List<Accumulator> removeAccumulators(final PolicyActionKey inActionKey) {
		@SuppressWarnings("unchecked")
		final List<Accumulator>[] accsListArray = new List[1];
		// The lock is keyed by the service name taken from the action key, which matches the
		// service-keyed lock of the other removal overload.
		final String svcName = inActionKey.getServiceName();
		baseHelper.executeWithTimedWriteLock(new KeyedOperation<String>(svcName) {
			@Override
			public void run() {
				accsListArray[0] = doRemoveAccumulators(svcName, inActionKey);
			}
		}, "removeAccumulators");
		return accsListArray[0];
	}

	@Override
	public void addEventsToAccumulators(final String inServiceName, final List<ServiceInvokeEvent> inEventList) {
		baseHelper.executeWithTimedWriteLock(new KeyedOperation<String>(inServiceName) {
			@Override
			public void run() {
				doAddEvents(inServiceName, inEventList);
			}
		}, "addEventsToAccumulators");
	}

	@Override
	public List<Accumulator> findAlertedAccumulators(final MacMapHashkey inHashKey, final IPolicyInfo inInfo,
			final PolicyAction inAction, final PolicyActionKey inPolicyKey) {
		@SuppressWarnings("unchecked")
		final List<Accumulator>[] accsListArray = new List[1];
		// The lock key comes from the policy info's API id rather than from the action.
		final String serviceName = inInfo.getApiId();
		baseHelper.executeWithTimedWriteLock(new KeyedOperation<String>(serviceName) {
			@Override
			public void run() {
				accsListArray[0] = doFindAccumulators(inHashKey, inInfo, inAction, inPolicyKey);
			}
		}, "findAlertedAccumulators");
		return accsListArray[0];
	}

	@Override
	protected IgniteCache<String, MacMap<MacMapHashkey, Accumulator>> getCache() {
		// Returns the helper's cache field directly, so this is the same instance the constructor
		// created.
		return baseHelper.cache;
	}

	/**
	 * Returns null when no map is stored under the key, following IgniteCache.get.
	 */
	protected MacMap<MacMapHashkey, Accumulator> retrieveMacMap(String inKey) {
		return getCache().get(inKey);
	}

	protected void putAccumulatorMap(String inCacheKey, MacMap<MacMapHashkey, Accumulator> inMap) {
		getCache().put(inCacheKey, inMap);
	}

	@Override
	public void close() {
		// Closes the helper's Ignite cache handle.
		getCache().close();
	}

}
