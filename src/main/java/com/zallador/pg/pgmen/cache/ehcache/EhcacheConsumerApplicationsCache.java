/*
 * Keeps Consumer objects in an Ehcache cache keyed by consumer name, each stored as an XML
 * Document made by consumerToDoc and turned back by docToConsumer. Writes (add, remove) run inside
 * a per-key write lock taken through the EhcacheCacheImplementationBase helper, which also owns
 * the cache and listener registration. Reads (lookup, listEntries) go straight to the cache
 * without a lock.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ConsumerApplicationsCache;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.webmethods.sc.LocalizedMessage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.w3c.dom.Document;

public class EhcacheConsumerApplicationsCache extends ConsumerApplicationsCache {

//--------------Public methods------------------

    /**
     * Ctor
     * @param inFacade The cache manager instance that created this cache
     */
    public EhcacheConsumerApplicationsCache(CacheManager inFacade) {
        // The helper is the only route to the cache, so every other method depends on this
        // assignment having run.
        implHelper = new EhcacheCacheImplementationBase(inFacade, CACHE_NAME);
    }

    @Override
    public Consumer lookup(String inName) {
        // A null name is rejected before the cache is touched, with a localized message as the
        // exception text.
        if (inName == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0203.0034"); //$NON-NLS-1$
            throw new IllegalArgumentException(msg.getMessage());
        }
        // extractDoc gives null both for a missing entry and for a value that is not a Document,
        // so either case returns null.
        Document consumerDoc = extractDoc(getCache().get(inName));
        return consumerDoc == null ? null : docToConsumer(consumerDoc);
    }

    @Override
    public void add(Consumer inConsumer) {
        if (inConsumer == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0203.0034"); //$NON-NLS-1$
            throw new IllegalArgumentException(msg.getMessage());
        }
        // The key is the consumer's own name, so adding a second consumer with the same name
        // replaces the first.
        add(inConsumer.getName(), inConsumer);
    }

    @Override
    public void add(String inName, Consumer inConsumer) {
        // The conversion runs before the lock is taken, so only the cache put happens while the
        // key is locked.
        final Document consumerDoc = consumerToDoc(inConsumer);
        implHelper.executeWithWriteLock(new KeyedOperation<String>(inName) {
            @Override
            public void run() {
                doAdd(inName, consumerDoc);
            }

        });
    }

    /**
     * Perform add
     *
     * @param inConsumerName
     *            String
     * @param inDoc
     *            XML Document representation of a Consumer instance
     */
    @SuppressWarnings("synthetic-access")
    protected void doAdd(String inConsumerName, Document inDoc) {
        // put overwrites any existing element under the same name rather than failing on a
        // duplicate.
        getCache().put(new Element(inConsumerName, inDoc));
        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = new Object[] { inConsumerName, inDoc };
            LOG_RES.logger().debug("0203.0036", params);  //$NON-NLS-1$
        }
    }

    @Override
    public Consumer remove(String inName) {
        // The one-element array carries the removed document out of the anonymous operation; it
        // stays null when the name was not cached, and that null is still handed to docToConsumer.
        final Document[] consumerDocs = { null };
        implHelper.executeWithWriteLock(new KeyedOperation<String>(inName) {
            @Override
            public void run() {
                consumerDocs[0] = doRemove(inName);
            }
        });
        return docToConsumer(consumerDocs[0]);
    }

    /**
     * Perform removal
     *
     * @param inConsumerName
     *            Consumer name
     */
    protected Document doRemove(String inConsumerName) {
        Document returnDoc = null;
        Ehcache myCache = getCache();
        // The read happens before the removal so the old document can be returned; an absent key
        // leaves the cache untouched and returns null.
        if (myCache.isKeyInCache(inConsumerName)) {
            returnDoc = extractDoc(myCache.get(inConsumerName));
            myCache.remove(inConsumerName);
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] { inConsumerName, returnDoc };
                LOG_RES.logger().debug("0203.0035", params); //$NON-NLS-1$
            }
        }
        return returnDoc;
    }

    @Override
    public Set<Consumer> listEntries() {
        Ehcache myCache = getCache();
        Set<Consumer> returnConsumers = new HashSet<Consumer>();
        @SuppressWarnings("rawtypes")
        List keys = myCache.getKeys();
        // Keys are read and then fetched one by one without a lock, so an entry removed in between
        // gives a null document. Equal consumers collapse into one entry of the HashSet.
        for (Object nextKey : keys) {
            Document nextDoc = extractDoc(myCache.get(nextKey));
            returnConsumers.add(docToConsumer(nextDoc));
        }
        return returnConsumers;
    }

   /**
    * No-op
    */
    @Override
    public void open() {
        // nothing to do
    }

    /**
     * No-op
     */
    @Override
    public void close() {
        // nothing to do
    }

    @Override
    public GenericEntryListener addCacheListener(EntryListenerCallOut inCode) {
        return implHelper.addCacheListener(inCode);
    }

    /**
     * Package-private hook for registering a raw Ehcache listener, as opposed to the callout-based
     * listeners above.
     */
    void addListener(CacheEventListener inListener) {
        implHelper.addListener(inListener);
    }

    @Override
    public void removeCacheListener(GenericEntryListener inListener) {
        implHelper.removeCacheListener(inListener);
    }

    private Ehcache getCache() {
    	return implHelper.getCache();
    }

    //----------------Private methods-------------------

    private Document extractDoc(Element inElem) {
        Document returnDoc = null;
        if (inElem != null) {
            Object elemObj = inElem.getValue();
            // The type check keeps a foreign value in the cache from causing a ClassCastException;
            // such entries read as absent.
            if (elemObj instanceof Document) {
                returnDoc = (Document) elemObj;
            }
        }
        return returnDoc;
    }

    //----------------Fields--------------------

    public static final String CACHE_NAME = "ConsumerApplicationsCache";
    private EhcacheCacheImplementationBase implHelper;
}
