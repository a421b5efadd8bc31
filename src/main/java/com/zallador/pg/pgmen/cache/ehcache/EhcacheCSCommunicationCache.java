/*
 * Stores CentraSiteCommunication objects in the Ehcache cache named CSCommunicationCache, through
 * an owned EhcacheCacheImplementationBase that supplies the cache, write locking and listener
 * registration. The add without a key and get both use the fixed key
 * CentraSiteCommunicationDetails, so they share one entry, while lookup, the keyed add and remove
 * work on any key. Writes and removals run doAdd and doRemove inside KeyedOperation instances
 * passed to executeWithWriteLock; lookup and get read the cache without a lock.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.centrasitecommunication.CentraSiteCommunication;
import com.zallador.pg.pgmen.cache.CSCommunicationCache;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.webmethods.sc.LocalizedMessage;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

public class EhcacheCSCommunicationCache extends CSCommunicationCache {

    public static final String CACHE_NAME = "CSCommunicationCache";

    private EhcacheCacheImplementationBase implHelper;

    public EhcacheCSCommunicationCache(CacheManager inFacade) {
        implHelper = new EhcacheCacheImplementationBase(inFacade, CACHE_NAME);
    }

    @Override
    public CentraSiteCommunication lookup(String inKey) {
        // A null key is rejected with the localized message. An unknown key, or a value of another
        // type, yields null.
        if (inKey == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0020.0329");
            throw new IllegalArgumentException(msg.getMessage());
        }
        CentraSiteCommunication c = extractCSCommunication(getCache().get(inKey));

        return c;
    }

    private Ehcache getCache() {
        return implHelper.getCache();
    }

    private CentraSiteCommunication extractCSCommunication(Element inElem) {
        CentraSiteCommunication csComm = null;
        // A missing element, or a value that is not a CentraSiteCommunication, becomes null
        // instead of causing a cast failure.
        if (inElem != null) {
            Object elemObj = inElem.getValue();
            if (elemObj instanceof CentraSiteCommunication) {
                csComm = (CentraSiteCommunication) elemObj;
            }
        }
        return csComm;
    }

    @Override
    public void add(CentraSiteCommunication csCommunication) {
        // A null communication is rejected before the fixed key is used.
        if (csCommunication == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0020.0329");
            throw new IllegalArgumentException(msg.getMessage());
        }
        // Stores under the same fixed key that get reads, so each call replaces the earlier entry.
        add("CentraSiteCommunicationDetails", csCommunication);
    }

    @Override
    public void add(String key, final CentraSiteCommunication csCommunication) {
        implHelper.executeWithWriteLock(new KeyedOperation<String>(key) {
            @Override
            public void run() {
                doAdd(this.key, csCommunication);
            }
        });
    }

    private void doAdd(String key, CentraSiteCommunication csCommunication) {
        getCache().put(new Element(key, csCommunication));
        // The params array is built only when debug logging is on. The key and communication are
        // logged as they are, without masking.
        if (LOG_RES.logger().isDebugEnabled()) {
            final Object[] params = {key, csCommunication};
            LOG_RES.logger().debug("0203.0330", params);
        }
    }

    @Override
    public CentraSiteCommunication remove(final String paramKey) {
        // This single-element holder lets the anonymous run method pass the removed value back; it
        // stays null when the key was not cached.
        final CentraSiteCommunication[] csCommunication = {null};
        implHelper.executeWithWriteLock(new KeyedOperation<String>(paramKey) {
            @Override
            public void run() {
                csCommunication[0] = doRemove(paramKey);
            }
        });
        return csCommunication[0];
    }

    protected CentraSiteCommunication doRemove(String paramKey) {
        CentraSiteCommunication csComm = null;
        Ehcache myCache = getCache();
        // Presence is checked first, so only real removals are logged. The value is read before
        // remove so that it can be returned.
        if (myCache.isKeyInCache(paramKey)) {
            csComm = extractCSCommunication(myCache.get(paramKey));
            myCache.remove(paramKey);
            if (LOG_RES.logger().isDebugEnabled()) {
                final Object[] params = {paramKey, csComm};
                LOG_RES.logger().debug("0203.0331", params);
            }
        }
        return csComm;
    }

    @Override
    public CentraSiteCommunication get() {
        Ehcache myCache = getCache();

        return extractCSCommunication(myCache.get("CentraSiteCommunicationDetails"));
    }

    @Override
    public GenericEntryListener addCacheListener(EntryListenerCallOut addListener) {
        return implHelper.addCacheListener(addListener);
    }

    /**
     * Package-private, so only classes in this package can attach a raw Ehcache
     * CacheEventListener.
     */
    void addListener(CacheEventListener inListener) {
        implHelper.addListener(inListener);
    }

    @Override
    public void removeCacheListener(GenericEntryListener removeListener) {
        implHelper.removeCacheListener(removeListener);
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }
}
