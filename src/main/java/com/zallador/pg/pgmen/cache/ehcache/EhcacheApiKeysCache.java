/*
 * Caches API consumers in the Ehcache cache named ApiKeysCache, keyed by API key. Each Consumer is
 * stored as a DOM Document made by the inherited consumerToDoc and turned back by docToConsumer.
 * Cache access, locking and listeners go through an owned EhcacheCacheImplementationBase. add and
 * remove run doAdd and doRemove inside KeyedOperation instances passed to executeWithWriteLock,
 * while lookup, listEntries and getAllApiKeysFromCache read without a lock. Debug logging masks
 * the API key with asterisks.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.pgmen.cache.ApiKeysCache;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.WmSecureString;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.w3c.dom.Document;

public class EhcacheApiKeysCache extends ApiKeysCache {
    public static final String CACHE_NAME = "ApiKeysCache";
    private EhcacheCacheImplementationBase implHelper;

    public EhcacheApiKeysCache(CacheManager inFacade) {
        implHelper = new EhcacheCacheImplementationBase(inFacade, CACHE_NAME);
    }

    /**
     * A null key is rejected. An unknown key, or a value that is not a Document, returns null. A
     * consumer that is found gets its API key set from inKey, wrapped in a WmSecureString.
     */
    public Consumer lookup(String inKey) {
        if (inKey == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0020.0316");
            throw new IllegalArgumentException(msg.getMessage());
        }
        org.w3c.dom.Document consumerDoc = extractDoc(getCache().get(inKey));

        Consumer c = null;
        if (consumerDoc != null) {
            c = docToConsumer(consumerDoc);
            c.setApiKey(new WmSecureString(inKey));
        }
        return c;
    }

    public void add(Consumer inConsumer) {
        if (inConsumer == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0020.0316");
            throw new IllegalArgumentException(msg.getMessage());
        }
        // The entry is keyed by the consumer's own API key in string form; a consumer with no API
        // key throws NullPointerException here.
        add(inConsumer.getApiKey().toString(), inConsumer);
    }

    public void add(String inApiKey, Consumer inConsumer) {
        // The consumer is converted before the lock is taken, which keeps the locked section down
        // to the put itself.
        final Document consumerDoc = consumerToDoc(inConsumer);
        implHelper.executeWithWriteLock(new KeyedOperation<String>(inApiKey) {

            public void run() {
                doAdd(inApiKey, consumerDoc);
            }

        });
    }

    protected void doAdd(String inApiKey, Document inDoc) {
        getCache().put(new Element(inApiKey, inDoc));
        if (LOG_RES.logger().isDebugEnabled()) {
            // the API key itself is masked in the log
            final Object[] params = {"****", inDoc};
            LOG_RES.logger().debug("0203.0316", params);
        }
    }

    /**
     * doRemove yields null when the key is absent, and that null is passed to docToConsumer
     * unchanged.
     */
    public Consumer remove(String inApiKey) {
        final Document[] consumerDocs = {null};
        implHelper.executeWithWriteLock(new KeyedOperation<String>(inApiKey) {
            public void run() {
                consumerDocs[0] = doRemove(inApiKey);
            }
        });
        return docToConsumer(consumerDocs[0]);
    }

    protected Document doRemove(String inApiKey) {
        Ehcache myCache = getCache();
        Document returnDoc = null;
        // Presence is checked first, so only an actual removal is logged and returns a Document.
        if (myCache.isKeyInCache(inApiKey)) {
            returnDoc = extractDoc(myCache.get(inApiKey));
            myCache.remove(inApiKey);
            if (LOG_RES.logger().isDebugEnabled()) {
                // the API key itself is masked in the log
                final Object[] params = {"****", returnDoc};
                LOG_RES.logger().debug("0203.031", params);
            }
        }
        return returnDoc;
    }


    public Set<Consumer> listEntries() {
        Ehcache myCache = getCache();

        Set<Consumer> returnConsumers = new HashSet<Consumer>();
        // Keys are read once without a lock and each value is fetched separately. Unlike in
        // lookup, the consumers built here do not get their API key set from the cache key.
        List<String> keys = myCache.getKeys();
        for (Object nextKey : keys) {
            Document nextDoc = extractDoc(myCache.get(nextKey));
            returnConsumers.add(docToConsumer(nextDoc));
        }
        return returnConsumers;
    }

    /**
     * There is nothing to open or close; each call reaches the cache through implHelper.
     */
    public void open() {
    }

    public void close() {
    }

    public GenericEntryListener addCacheListener(EntryListenerCallOut inCode) {
        return implHelper.addCacheListener(inCode);
    }

    /**
     * Package-private, so only classes in this package can attach a raw Ehcache listener.
     */
    void addListener(CacheEventListener inListener) {
        implHelper.addListener(inListener);
    }

    public void removeCacheListener(GenericEntryListener inListener) {
        implHelper.removeCacheListener(inListener);
    }

    private Ehcache getCache() {
        return implHelper.getCache();
    }

    private org.w3c.dom.Document extractDoc(Element inElem) {
        org.w3c.dom.Document returnDoc = null;
        if (inElem != null) {
            // getValue returns the stored value as Serializable; the instanceof check maps a
            // missing or non-Document value to null.
            Object elemObj = inElem.getValue();
            if (elemObj instanceof org.w3c.dom.Document) {
                returnDoc = (org.w3c.dom.Document) elemObj;
            }
        }
        return returnDoc;
    }

    @Override
    public List<String> getAllApiKeysFromCache() {
        Ehcache cache =getCache();
        List<String> allKeys = cache.getKeys();
        return allKeys;
    }
}
