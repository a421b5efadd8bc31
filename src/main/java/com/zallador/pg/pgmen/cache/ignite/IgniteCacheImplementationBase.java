/*
 * Provides the shared plumbing for the Ignite-backed caches. A subclass passes its name and
 * runtime to the constructor and must call createCache before using any other helper, because the
 * protected cache field stays null until then. The write helpers run a keyed operation under
 * Ignite's per-key lock, with the timeout taken from CacheManager, and release the lock through a
 * retrying unlock. The listener helpers register local Ignite event listeners for entry puts and
 * removals, and getAllCacheElements scans the whole cache.
 */
package com.zallador.pg.pgmen.cache.ignite;

import static org.apache.ignite.events.EventType.EVT_CACHE_OBJECT_PUT;
import static org.apache.ignite.events.EventType.EVT_CACHE_OBJECT_REMOVED;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.CacheOperations;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.KeyedOperation;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.cache.Cache;
import javax.cache.expiry.EternalExpiryPolicy;

import net.sf.ehcache.concurrent.LockType;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.eviction.lru.LruEvictionPolicyFactory;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.events.CacheEvent;
import org.apache.ignite.lang.IgnitePredicate;

public class IgniteCacheImplementationBase<K, V> implements CacheOperations {

	protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(IgniteCacheImplementationBase.class, ILoggerProvider.LoggingFacility.MEN_CACHE);
	protected static final PGLogger logger = LOG_RES.logger();
	protected IgniteCache<K, V> cache;
	private Ignite igniteRuntime;
	private String cacheName = null;

	protected IgniteCacheImplementationBase(String cacheName, Ignite igniteRuntime) {
		this.cacheName = cacheName;
		this.igniteRuntime = igniteRuntime;

	}

	protected String getCacheName() {
		return this.cacheName;
	}

	public Ignite getIgniteRuntime() {
		return igniteRuntime;
	}

	/**
	 * getOrCreateCache returns any existing cache of this name without applying this
	 * configuration, so these settings only take effect when the cache is first created. Entries
	 * never expire by default, though a caller can set a per-operation expiry through
	 * withExpiryPolicy.
	 */
	protected void createCache(boolean eventsDisabled, CacheAtomicityMode atomicityMode, int maxElementsInCache) {

		CacheConfiguration<K, V> cacheConfig = new CacheConfiguration<>();

		cacheConfig.setName(getCacheName());
		// replicated mode gives the best read performance this is needed for the last
		// update time...
		cacheConfig.setCacheMode(CacheMode.REPLICATED);
		// fixed default lock timeout in millis
		cacheConfig.setDefaultLockTimeout(45000L);
		// events are switched on or off per cache
		cacheConfig.setEventsDisabled(eventsDisabled);
		// when ignite copies the elements by value connecting the cached entitiy to a
		// session attached entitiy for update
		// lead to errors...
		cacheConfig.setCopyOnRead(true);
		cacheConfig.setAtomicityMode(atomicityMode);
		// we enable the on heap cache which copies elements of the full cache into a
		// local small cache
		// on the server so they are easier to lookup since the search also happens on
		// the server
		cacheConfig.setOnheapCacheEnabled(true);
		// limit the cache to maxElementsInCache elements
		cacheConfig.setEvictionPolicyFactory(new LruEvictionPolicyFactory(maxElementsInCache));
		cacheConfig.setExpiryPolicyFactory(EternalExpiryPolicy.factoryOf());

		this.cache = this.igniteRuntime.getOrCreateCache(cacheConfig);
	}

	/**
	 * If the lock is not acquired within the CacheManager timeout, the operation is skipped with
	 * only a warning, so the caller gets no signal that nothing ran. An interrupt while waiting
	 * restores the thread's interrupt flag and also skips the operation. Ignite supports explicit
	 * locks only on TRANSACTIONAL caches.
	 */
	protected void executeWithWriteLock(KeyedOperation<? extends K> operation) {
		boolean gotLock = false;
		long timeoutMillis = CacheManager.instance().getLockTimeOutMillis();
		Lock lock = this.cache.lock(operation.getKey());
		try {
			gotLock = lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
			if (gotLock) {
				operation.run();
			} else {
				LOG_RES.logger().warn("0203.0101", LockType.WRITE, this.cacheName, operation.getKey(), timeoutMillis);
			}
		} catch (InterruptedException e) {
			LOG_RES.logger().warn("0203.0100", new Object[] { LockType.WRITE, this.cacheName }, e);
			Thread.currentThread().interrupt();
		} finally {
			// Unlocks only a lock this thread actually acquired; this also runs when the operation
			// throws, and that exception then propagates.
			if (gotLock) {
				unlockWrapper(lock);
			}
		}
	}

	/**
	 * Works like executeWithWriteLock, but also measures the time from before the lock request
	 * through the operation. When that time exceeds the lock timeout, inDesc and the duration are
	 * traced. Example: a 30000 ms timeout with 29000 ms of waiting and 2000 ms of running gives
	 * 31000 ms and a trace entry.
	 */
	protected void executeWithTimedWriteLock(KeyedOperation<? extends K> operation, String inDesc) {
		long start = System.currentTimeMillis();
		long duration;
		long timeoutMillis = CacheManager.instance().getLockTimeOutMillis() * 1L;
		K key = operation.getKey();
		Lock lock = this.cache.lock(key);
		boolean gotLock = false;
		try {
			gotLock = lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
			if (gotLock) {
				operation.run();
			} else {
				LOG_RES.logger().warn("0203.0101", LockType.WRITE, this.cacheName, operation.getKey(), timeoutMillis);
			}
		} catch (InterruptedException e) {
			LOG_RES.logger().warn("0203.0100", new Object[] { LockType.WRITE, this.cacheName }, e);
			Thread.currentThread().interrupt();
		} finally {
			duration = System.currentTimeMillis() - start;
			if (gotLock) {
				LOG_RES.logger().debug("0200.0041", key, Thread.currentThread().getId(), inDesc);
				unlockWrapper(lock);
			}
			if (duration > timeoutMillis) {
				LOG_RES.logger().trace("0206.0035", inDesc, duration);
			}
		}
	}

	/**
	 * Retries unlock once per second after each RuntimeException. After 60 retries, when the 61st
	 * attempt fails, it logs a fatal message and rethrows, so a caller can block for about a
	 * minute.
	 */
	protected void unlockWrapper(Lock lock) {
		int counter = 0; // avoid endless loop
		boolean exceptionCaught = true;
		do {
			try {
				lock.unlock();
				exceptionCaught = false;
			} catch (RuntimeException e) {
				if (counter >= 60) {
					logger.fatal("0203.0105", e);
					throw e;
				}
				logger.warn("0203.0104", e);
				counter++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					// Restoring the flag makes every later sleep in this loop throw at once, so
					// the remaining retries run without the one-second pause.
					Thread.currentThread().interrupt();
				}
			}
		} while (exceptionCaught);
	}

	/**
	 * Returns the listener as the handle that removeCacheListener expects back. Events arrive only
	 * for puts and removals seen on the local node, only if events are enabled for this cache, and
	 * only if those event types are enabled in the node configuration.
	 */
	protected GenericEntryListener addCacheListener(EntryListenerCallOut inCode) {
		LOG_RES.logger().debug("0203.0013", inCode, this.cacheName);
		IgniteEntryListener returnListener = new IgniteEntryListener(inCode, this.cacheName);
		addListener(returnListener);
		return returnListener;
	}

	protected void removeCacheListener(GenericEntryListener inListener) {
		LOG_RES.logger().debug("0203.0014", inListener, this.cacheName);
		// The cast requires a listener created by addCacheListener or some other IgnitePredicate;
		// anything else fails with ClassCastException.
		removeListener((IgnitePredicate<CacheEvent>) inListener);
	}

	
	protected void addListener(IgnitePredicate<CacheEvent> listener) {
		getIgniteRuntime().events().localListen(listener, EVT_CACHE_OBJECT_PUT, EVT_CACHE_OBJECT_REMOVED);
	}

	protected void removeListener(IgnitePredicate<CacheEvent> listener) {
		getIgniteRuntime().events().stopLocalListen(listener);
	}

	protected QueryCursor<Cache.Entry<K, V>> getAllCacheElements() {
		// A ScanQuery with a null filter matches every entry, so iterating the cursor walks the
		// whole cache and its cost grows with the cache size.
		return this.cache.query(new ScanQuery<>(null));
	}
}
