/*
 * Stores aliases in an ehcache keyed by name, each held as a DOM Document produced and read back
 * by the controller that AliasesBeanHelpher supplies. Adding converts the alias to a Document
 * first and then puts it inside a KeyedOperation run by the helper's executeWithWriteLock; removal
 * likewise runs under that operation and converts the removed Document back afterwards. lookup and
 * listEntries read the cache directly without going through the helper's operations, and both
 * treat any value that is not a Document as absent. open and close do nothing here, and listener
 * calls are passed to the helper.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.aliases.AbstractAlias;
import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.RuntimeAliasesCache;
import com.webmethods.sc.LocalizedMessage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.w3c.dom.Document;

/**
 * Ehcache based implementation of the <code>Aliases Cache</code>
 */
public class EhcacheRuntimeAliasesCache extends RuntimeAliasesCache {
    public static final String CACHE_NAME = "RuntimeAliasesCache";

    /**
     * Supplies the ehcache instance and runs write operations and listener registration.
     */
    private EhcacheCacheImplementationBase implHelper;

    /**
     * Constructor
     * 
     * @param inFacade
     *            the <code>CacheManager</code> that will deliver our <code>Cache</code>
     */
    public EhcacheRuntimeAliasesCache(CacheManager inFacade) {
        implHelper = new EhcacheCacheImplementationBase(inFacade, CACHE_NAME);
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasesCache#lookup(java.lang.String)
     */
    @Override
    public AbstractAlias lookup(String inName) {
        AbstractAlias returnAlias = null;

        // Validate Input
        if (inName == null) {
            // A null name is rejected with an IllegalArgumentException whose text comes from the
            // localized message resource.
            LocalizedMessage msg = LOG_RES.newMessage("0203.0326");
            throw new IllegalArgumentException(msg.getMessage());

        }

        // Reads the cache directly rather than through the helper's read-lock operation; a missing
        // entry or a non-Document value yields null.
        Document aliasDoc = extractDoc(getCache().get(inName));
        if (aliasDoc != null) {
            returnAlias = AliasesBeanHelpher.getAliasesController().docToAlias(aliasDoc);
        }

        return returnAlias;
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasesCache#add(com.zallador.pg.aliases.AbstractAlias)
     */
    @Override
    public void add(AbstractAlias alias) {
        if (alias == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0203.0326");
            throw new IllegalArgumentException(msg.getMessage());
        }

        // The alias's own name becomes its cache key.
        add(alias.getName(), alias);
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasesCache#add(java.lang.String,
     *      com.zallador.pg.aliases.AbstractAlias)
     */
    @Override
    public void add(final String inName, final AbstractAlias inAlias) {
        // Conversion happens before the write-lock operation starts, so only the put runs inside
        // it; the Document is final so the anonymous operation can capture it.
        final Document consumerDoc = AliasesBeanHelpher.getAliasesController().aliasToDoc(inAlias);

        implHelper.executeWithWriteLock(new KeyedOperation<String>(inName) {
            public void run() {
                doAdd(inName, consumerDoc);
            }
        });
    }

    /**
     * Puts unconditionally, so an existing entry under the same name is overwritten.
     */
    protected void doAdd(String inAliasName, Document inDoc) {
        getCache().put(new Element(inAliasName, inDoc));
        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = { inAliasName, inDoc };
            LOG_RES.logger().debug("0203.0327", params);
        }
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasesCache#remove(java.lang.String)
     */
    @Override
    public AbstractAlias remove(final String inName) {
        // One-element array carries the removed Document out of the anonymous operation.
        final Document[] aliasDocs = { null };
        implHelper.executeWithWriteLock(new KeyedOperation<String>(inName) {
            public void run() {
                aliasDocs[0] = doRemove(inName);
            }
        });

        // The conversion is applied to whatever doRemove returned, including null when the name
        // was not cached.
        return AliasesBeanHelpher.getAliasesController().docToAlias(aliasDocs[0]);
    }

    protected Document doRemove(final String inAliasName) {
        Document returnDoc = null;
        Ehcache myCache = getCache();

        // Only a name present in the cache is fetched and removed; otherwise null is returned and
        // nothing is logged.
        if (myCache.isKeyInCache(inAliasName)) {
            returnDoc = extractDoc(myCache.get(inAliasName));
            myCache.remove(inAliasName);
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = { inAliasName, returnDoc };
                LOG_RES.logger().debug("0203.0328", params);
            }
        }

        return returnDoc;
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasesCache#listEntries()
     */
    @Override
    public Set<AbstractAlias> listEntries() {
        Ehcache myCache = getCache();
        Set<AbstractAlias> returnConsumers = new HashSet<AbstractAlias>();
        List<String> keys = myCache.getKeys();
        // Every key is fetched and converted in turn without the helper's operations, and equal
        // aliases collapse in the HashSet.
        for (Object nextKey : keys) {
            Document nextDoc = extractDoc(myCache.get(nextKey));
            returnConsumers.add(AliasesBeanHelpher.getAliasesController().docToAlias(nextDoc));
        }

        return returnConsumers;
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasesCache#open()
     */
    @Override
    public void open() {
        // nothing to be done
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasesCache#close()
     */
    @Override
    public void close() {
        // nothing to be done
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasesCache#addCacheListener(com.zallador.pg.pgmen.cache.EntryListenerCallOut)
     */
    @Override
    public GenericEntryListener addCacheListener(EntryListenerCallOut inCode) {
        return implHelper.addCacheListener(inCode);
    }

    void addListener(CacheEventListener inListener) {
        implHelper.addListener(inListener);
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasesCache#removeCacheListener(com.zallador.pg.pgmen.cache.GenericEntryListener)
     */
    @Override
    public void removeCacheListener(GenericEntryListener inListener) {
        implHelper.removeCacheListener(inListener);
    }

    /**
     * Returns the element's value only when it is a Document; a null element or any other value
     * type gives null.
     */
    private Document extractDoc(Element inElem) {
        Document returnDoc = null;
        if (inElem != null) {
            Object elemObj = inElem.getValue();
            if (elemObj instanceof Document) {
                returnDoc = (Document) elemObj;
            }
        }

        return returnDoc;
    }

    private Ehcache getCache() {
        return implHelper.getCache();
    }

}
