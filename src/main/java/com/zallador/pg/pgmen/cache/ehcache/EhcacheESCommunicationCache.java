/*
 * Keeps a single ESCommunication in the Ehcache cache named by CACHE_NAME, always under the fixed
 * key "ESCommunicationDetail". All cache access goes through an EhcacheCacheImplementationBase
 * helper built from the supplied CacheManager. Writes run inside the helper's write lock for that
 * key, but reads go straight to the cache without it. Listener registration is also passed through
 * to the helper.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.elasticsearch.ESCommunication;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ESCommunicationCache;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.webmethods.sc.LocalizedMessage;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

/**
 * Implementation of ESCommunicationCache that uses Ehcache.
 */
public class EhcacheESCommunicationCache implements ESCommunicationCache {
	public final static String CACHE_NAME = "ESCommunicationCache";

	// Class logger
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(EhcacheESCommunicationCache.class,
			PGLoggingResources.LoggingFacility.CORE);

	private EhcacheCacheImplementationBase ehcacheHelper;

	public EhcacheESCommunicationCache(CacheManager cacheMgr) {
		// The helper is bound to CACHE_NAME here, so every later getCache and listener call
		// reaches that one named cache.
		ehcacheHelper = new EhcacheCacheImplementationBase(cacheMgr, CACHE_NAME);
	}

	@Override
	public void setESCommunication(ESCommunication esCommunication) {
		// A null is rejected before the lock is taken, so nothing is stored and no put is logged.
		if (esCommunication == null) {
			LocalizedMessage msg = LOG_RES.newMessage("0010.0405");
			throw new IllegalArgumentException(msg.getMessage());
		}

		ehcacheHelper.executeWithWriteLock(new KeyedOperation<String>("ESCommunicationDetail") {
			@Override
			public void run() {
				// key is the value given to the KeyedOperation constructor, so the element is
				// stored under "ESCommunicationDetail".
				add(key, esCommunication);
			}
		});
	}

	@Override
	public ESCommunication getESCommunication() {
		Ehcache myCache = getCache();
		// This read takes no lock and returns null when nothing is stored yet.
		return extractESCommunication(myCache.get("ESCommunicationDetail"));
	}

	@Override
	public GenericEntryListener addCacheListener(EntryListenerCallOut elco) {
		return ehcacheHelper.addCacheListener(elco);
	}

	@Override
	public void removeCacheListener(GenericEntryListener gel) {
		ehcacheHelper.removeCacheListener(gel);
	}

	/**
	 * Adds the supplied cache event listener to the Ehcache instance used by
	 * this cache class.
	 * 
	 * @param cel
	 *            a cache event listener
	 */
	public void addListener(CacheEventListener cel) {
		this.ehcacheHelper.addListener(cel);
	}

	private Ehcache getCache() {
		return ehcacheHelper.getCache();
	}

	private void add(String key, ESCommunication esCommunication) {
		// Putting under an existing key replaces its element, so a second set overwrites the first
		// rather than adding another.
		getCache().put(new Element(key, esCommunication));
		Object[] params = { key, esCommunication };
		LOG_RES.logger().info("0010.0406", params);
	}

	private ESCommunication extractESCommunication(Element elem) {
		ESCommunication esComm = null;
		if (elem != null) {
			Object elemObj = elem.getObjectValue();

			// make sure the object value is ESCommunication
			if (elemObj instanceof ESCommunication)
				esComm = (ESCommunication) elemObj;
		}
		return esComm;
	}
}
