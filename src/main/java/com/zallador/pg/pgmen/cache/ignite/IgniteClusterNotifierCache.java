/*
 * Keeps notification values under string keys in a replicated, atomic, event-enabled cache of up
 * to 100 entries. Handlers react to puts through local Ignite events, and keys can be listed by
 * prefix through a full scan.
 */
package com.zallador.pg.pgmen.cache.ignite;

import static org.apache.ignite.events.EventType.EVT_CACHE_OBJECT_PUT;

import com.zallador.pg.pgmen.cache.IClusterNotifierCache;
import com.zallador.pg.pgmen.cache.IEventHandler;

import java.util.ArrayList;
import java.util.List;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.query.QueryCursor;

/**
 *
 * Not to be used directly - For instantiation @see CacheFactory
 *
 */
public class IgniteClusterNotifierCache extends IgniteCacheImplementationBase<String, Object> implements IClusterNotifierCache {

	public IgniteClusterNotifierCache(Ignite igniteRuntime) {
		super("ClusterNotifierCache", igniteRuntime);
		createCache(false, CacheAtomicityMode.ATOMIC, 100);

	}

	@Override
	public void addCacheEventListener(IEventHandler eventHandler) {

		// Only put events are subscribed, so handlers are not called for removals, and only events
		// on the local node are delivered.
		IgniteEventListener listener = new IgniteEventListener(eventHandler, getCacheName());
		getIgniteRuntime().events().localListen(listener, EVT_CACHE_OBJECT_PUT);

	}

	@Override
	public void putNotifyData(String key, Object notifydata) {
		this.cache.put(key, notifydata);
	}

	@Override
	public Object getNotifyData(String key) {
		return this.cache.get(key);
	}

	@Override
	public void removeNotifyData(String key) {
		this.cache.remove(key);
	}

	@Override
	public List<String> getAllKeys(String startKeyPattern) {

		// Scans every entry and keeps the keys that start with the prefix; an empty prefix returns
		// all keys.
		List<String> keys = new ArrayList<>();
		QueryCursor<Cache.Entry<String, Object>> result = getAllCacheElements();
		for (Cache.Entry<String, Object> e : result) {
			String key = e.getKey();
			if (key.startsWith(startKeyPattern)) {
				keys.add(key);
			}
		}

		logger.traceString(() -> "getAllKeys with prefix: " + startKeyPattern + " = " + keys);

		return keys;

	}

}
