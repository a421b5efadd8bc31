/*
 * Provides a string-keyed Ignite cache that is replicated, atomic and held on heap under LRU
 * eviction, with get, put with optional time-to-live, key listing and removal. The cache named
 * MediatorServicesResultsCache is configured differently, and it is the only one that answers
 * attribute queries, through a scan over ServiceResultPayloadUnit values.
 */
package com.zallador.pg.pgmen.cache.ignite;

import com.zallador.pg.cache.ServiceResultPayloadUnit;
import com.zallador.pg.pgmen.cache.IGenericCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;
import javax.cache.expiry.Duration;
import javax.cache.expiry.EternalExpiryPolicy;
import javax.cache.expiry.ExpiryPolicy;
import javax.cache.expiry.ModifiedExpiryPolicy;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.cache.eviction.lru.LruEvictionPolicyFactory;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.lang.IgniteBiPredicate;

public class IgniteGenericCache<V> extends IgniteCacheImplementationBase<String, V> implements IGenericCache<V> {

	public IgniteGenericCache(String cacheName, int maxElementsInCache, Ignite igniteRuntime) {

		super(cacheName, igniteRuntime);

		CacheConfiguration<String, V> cacheConfig = new CacheConfiguration<String, V>();
		cacheConfig.setName(getCacheName());
		cacheConfig.setCacheMode(CacheMode.REPLICATED);
		cacheConfig.setDefaultLockTimeout(45000L);
		cacheConfig.setEventsDisabled(true);
		cacheConfig.setCopyOnRead(true);
		cacheConfig.setAtomicityMode(CacheAtomicityMode.ATOMIC);
		cacheConfig.setOnheapCacheEnabled(true);
		// Eviction keeps at most maxElementsInCache entries on heap and drops the least recently
		// used first.
		cacheConfig.setEvictionPolicyFactory(new LruEvictionPolicyFactory<>(maxElementsInCache));

		// Every other cache gets eternal expiry, so its entries expire only when a put supplies a
		// ttl. The results cache keeps the default expiry and instead has writes wait for all
		// nodes to acknowledge them.
		if (!"MediatorServicesResultsCache".equals(cacheName))
			cacheConfig.setExpiryPolicyFactory(EternalExpiryPolicy.factoryOf());
		else
			cacheConfig.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_SYNC);

		// If a cache with this name already exists, it is returned and the configuration above is
		// not applied to it.
		cache = igniteRuntime.getOrCreateCache(cacheConfig);
	}

	@Override
	public V get(String key) {
		return cache.get(key);
	}

	@Override
	public List<String> getKeys() {
		List<String> keys = new ArrayList<>();
		QueryCursor<Cache.Entry<String, V>> result = getAllCacheElements();

		for (Cache.Entry<String, V> e : result)
			keys.add(e.getKey());

		return keys;
	}

	@Override
	public boolean containsKey(String key) {
		return cache.containsKey(key);
	}

	@Override
	public void put(String key, V value, Integer ttl) {

		IgniteCache<String, V> cacheWrapper = cache;

		// A null ttl keeps the cache's default expiry. Otherwise the entry expires ttl seconds
		// after its latest put; for example, with ttl 30 and two puts ten seconds apart, the entry
		// lasts until forty seconds after the first put.
		if (ttl != null) {
			ExpiryPolicy expiryPolicy = new ModifiedExpiryPolicy(new Duration(TimeUnit.SECONDS, ttl));
			cacheWrapper = cache.withExpiryPolicy(expiryPolicy);
		}

		cacheWrapper.put(key, value);
	}

	@Override
	public boolean remove(String key) {
		return cache.remove(key);
	}

	@Override
	public boolean isExpired(String key) {
		// An absent key and an expired key look the same here, so a key that was never stored also
		// reports as expired.
		return cache.get(key) == null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<String> executeEqualsQuery(String searchAttributeName, String searchValue) {
		
		// only the MediatorServicesResultsCache queries are supported
		if (!"MediatorServicesResultsCache".equals(getCacheName()))
			return Collections.emptyList();
		
		List<String> resultList = new ArrayList<>();

		// The intersection cast makes the lambda Serializable, so Ignite can send the filter to
		// the nodes that run the scan; it matches entries on virtual service name.
		IgniteBiPredicate<String, ServiceResultPayloadUnit> filter = (IgniteBiPredicate<String, ServiceResultPayloadUnit> & Serializable) ( 
				 (key, p) -> p.getVirtualServiceName().equals(searchValue));
		
		try (
				QueryCursor<Cache.Entry<String, ServiceResultPayloadUnit>> qryCursor = cache
						.query(new ScanQuery<>(filter))) {

			qryCursor.forEach(entry -> resultList.add(entry.getKey()));
		}
		
		return resultList;
	}

}
