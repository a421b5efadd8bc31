/*
 * Holds one shared EDACommunication in an Ehcache cache, reached through an
 * EhcacheCacheImplementationBase helper. Setting it rejects null, then writes inside the helper's
 * write lock taken on the fixed key "EDACommunicationDetail". Reading fetches that same key
 * without a lock and returns null when nothing usable is stored. Listener registration is passed
 * straight to the helper.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.eda.EDACommunication;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.EDACommunicationCache;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.webmethods.sc.LocalizedMessage;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

public class EhcacheEDACommunicationCache implements EDACommunicationCache {

	// ---------------- Constants: ----------------

	public static final String CACHE_NAME = "EDACommunicationCache";

	/**
	 * Ctor
	 * @param cacheMgr CacheManager
	 */
	public EhcacheEDACommunicationCache(CacheManager cacheMgr) {
		ehcacheHelper = new EhcacheCacheImplementationBase(cacheMgr, CACHE_NAME);
	}

	@Override
	public void setEDACommunication(final EDACommunication edaCommn) {
		// Null is refused before the lock is taken, so a failed call leaves the stored value
		// unchanged.
		if (edaCommn  == null){
            LocalizedMessage msg = LOG_RES.newMessage("0205.0628"); //$NON-NLS-1$
            throw new IllegalArgumentException(msg.getMessage());
        }
        ehcacheHelper.executeWithWriteLock(new KeyedOperation<String>("EDACommunicationDetail") {
            @Override
            public void run() {
                    add(key, edaCommn);
            }
        });
	}

	@Override
	public EDACommunication getEDACommunication() {
		Ehcache myCache = getCache();
		return extractEDACommunication(myCache.get("EDACommunicationDetail"));
	}

	@Override
	public GenericEntryListener addCacheListener(EntryListenerCallOut elco) {
		return ehcacheHelper.addCacheListener(elco);
	}

	@Override
	public void removeCacheListener(GenericEntryListener gel) {
		ehcacheHelper.removeCacheListener(gel);
	}

	public void addListener(CacheEventListener cel) {
		ehcacheHelper.addListener(cel);
	}

	private Ehcache getCache() {
		return ehcacheHelper.getCache();
	}

	/**
	 * put replaces any earlier value, so only the latest communication is kept. Each write is
	 * logged at info level, not debug.
	 */
	private void add(String key, EDACommunication edaCommn) {
		getCache().put(new Element(key, edaCommn));
		Object[] params = new Object[] {key, edaCommn};
		LOG_RES.logger().info("0205.0629", params);
	}

	private EDACommunication extractEDACommunication(Element elem) {
        EDACommunication edaCommn = null;
        if (elem != null) {
            // getObjectValue returns the stored object without requiring it to be Serializable.
            // The instanceof check makes a value of another type read as null.
            Object elemObj = elem.getObjectValue();
            if (elemObj instanceof com.zallador.pg.eda.EDACommunication) {
            	edaCommn = (EDACommunication) elemObj;
            }
        }
        return edaCommn;
    }

	private static final PGLoggingResources
	LOG_RES = new PGLoggingResources(EhcacheEDACommunicationCache.class, PGLoggingResources.LoggingFacility.CORE);
	private EhcacheCacheImplementationBase ehcacheHelper;
}
