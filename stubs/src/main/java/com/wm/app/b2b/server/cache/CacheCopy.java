// Stands in for the host's cache server, which the servers of the host's cluster share: for a cache written with
// Cache.replace, which Ehcache refuses on a cache with a replicator, it carries the entries to and from the peers.
package com.wm.app.b2b.server.cache;

import java.util.Properties;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.bootstrap.BootstrapCacheLoader;
import net.sf.ehcache.bootstrap.BootstrapCacheLoaderFactory;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.CacheEventListenerFactory;

/**
 * Copies every put, update and remove of the cache it listens to into the cache named by the setting {@code copyTo}
 * of the same manager, and as a cache's bootstrap fills it from that cache. Set on a cache without a replicator and
 * on its replicated companion, each naming the other: the cache's changes reach the peers through the companion, the
 * peers' changes (and, at the start, the entries a peer's companion holds) reach the cache from the companion. A
 * change being copied is not copied back.
 */
public class CacheCopy implements CacheEventListener, BootstrapCacheLoader {

	/** The cache this thread copies a change into, so that the copy's own event there is not copied back. */
	private static final ThreadLocal<Ehcache> COPYING = new ThreadLocal<Ehcache>();

	private final String copyTo;

	CacheCopy(Properties properties) {
		copyTo = properties.getProperty("copyTo");
	}

	/** The listener, for {@code cacheEventListenerFactory}. */
	public static class ListenerFactory extends CacheEventListenerFactory {
		@Override
		public CacheEventListener createCacheEventListener(Properties properties) {
			return new CacheCopy(properties);
		}
	}

	/** The bootstrap, for {@code bootstrapCacheLoaderFactory}. */
	public static class LoaderFactory extends BootstrapCacheLoaderFactory<CacheCopy> {
		@Override
		public CacheCopy createBootstrapCacheLoader(Properties properties) {
			return new CacheCopy(properties);
		}
	}

	/**
	 * Takes the entries of the other cache. While the manager starts its caches, the other one may not be there yet:
	 * its own changes (its bootstrap from a peer) then reach this cache through its listener.
	 */
	public void load(Ehcache cache) {
		Ehcache from = cache.getCacheManager().getEhcache(copyTo);
		copy(from == null ? null : cache, () -> {
			for (Object key : from.getKeys()) {
				Element element = from.get(key);
				if (element != null) {
					cache.put(new Element(key, element.getObjectValue()));
				}
			}
		});
	}

	public void notifyElementPut(Ehcache cache, Element element) {
		Ehcache to = other(cache, element.getObjectKey());
		copy(to, () -> to.put(new Element(element.getObjectKey(), element.getObjectValue())));
	}

	public void notifyElementUpdated(Ehcache cache, Element element) {
		notifyElementPut(cache, element);
	}

	public void notifyElementRemoved(Ehcache cache, Element element) {
		Ehcache to = other(cache, element.getObjectKey());
		copy(to, () -> to.remove(element.getObjectKey()));
	}

	public void notifyRemoveAll(Ehcache cache) {
		Ehcache to = COPYING.get() == cache ? null : cache.getCacheManager().getEhcache(copyTo);
		copy(to, () -> to.removeAll());
	}

	/**
	 * The other cache, or null when the change is a copy, when there is none yet, or when its entry stays locked by
	 * another thread for a second: the key locks are the node's own, so such an entry is this node's (the controlling
	 * node's element, whose lock its node holds while it runs) or is written here at the same moment, by a thread that
	 * may wait for this copy's sender.
	 */
	private Ehcache other(Ehcache cache, Object key) {
		Ehcache to = COPYING.get() == cache ? null : cache.getCacheManager().getEhcache(copyTo);
		try {
			if (to == null || !to.tryWriteLockOnKey(key, 1000)) {
				return null;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		to.releaseWriteLockOnKey(key);
		return to;
	}

	/** Makes the change to the cache, where there is one. */
	private static void copy(Ehcache to, Runnable change) {
		if (to != null) {
			Ehcache outer = COPYING.get();
			COPYING.set(to);
			try {
				change.run();
			} finally {
				COPYING.set(outer);
			}
		}
	}

	public void notifyElementExpired(Ehcache cache, Element element) {
		// the caches it is set on are eternal
	}

	public void notifyElementEvicted(Ehcache cache, Element element) {
		// the caches it is set on are eternal
	}

	public boolean isAsynchronous() {
		return false;
	}

	public void dispose() {
		// holds nothing
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}
}
