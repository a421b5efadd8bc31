/*
 * Keeps, for each alias name, the set of service names associated with it, stored in an ehcache as
 * a DOM Document that docToNames and namesToDoc convert to and from AssociatedServiceNames. Each
 * public read or change wraps its work in a KeyedOperation that is handed to the helper's
 * executeWithReadLock or executeWithWriteLock, and the do* methods do the cache access inside it.
 * Adding merges the cached service names into the incoming object before storing it, while
 * removing by object subtracts the given services and either rewrites what is left or deletes the
 * entry. Results leave the anonymous operations through one-element arrays, and open, close and
 * the listener methods are passed straight to the helper.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.aliases.association.AssociatedServiceNames;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache;
import com.zallador.pg.util.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.w3c.dom.Document;

/**
 * Implementation of the <code>Associations Cache</code> based on ehcache.
 */
public class EhcacheRuntimeAliasServicesAssociationCache extends RuntimeAliasServicesAssociationCache {

    /**
     * Name under which the helper is asked for the underlying ehcache.
     */
    public static final String CACHE_NAME = "RuntimeAliasesServicesAssociationCache";

    /**
     * Gives access to the underlying cache and runs the read-lock and write-lock operations, so
     * every method in this class goes through it.
     */
    private EhcacheCacheImplementationBase helper;

    public EhcacheRuntimeAliasServicesAssociationCache(CacheManager inFacade) {
        helper = new EhcacheCacheImplementationBase(inFacade, CACHE_NAME);
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache#get(java.lang.String)
     */
    @Override
    public AssociatedServiceNames get(final String aliasName) {
        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = { aliasName };
            LOG_RES.logger().debug("0203.0318", params);
        }

        // A one-element array lets the anonymous operation hand back its result, because locals
        // captured by an inner class cannot be reassigned.
        final AssociatedServiceNames[] rcn = { null };

        // When the alias name fails the neitherNullNorEmpty check, the cache is never touched and
        // null is returned.
        if (CollectionUtils.neitherNullNorEmpty(aliasName)) {
            helper.executeWithReadLock(new KeyedOperation<String>(aliasName) {
                @Override
                public void run() {
                    rcn[0] = doGet(aliasName);
                }
            });
        }
        return rcn[0];
    }

    /**
     * Returns null both when nothing is cached under the alias and when the cached value is not a
     * Document; it does no locking itself and is called from inside the operations run by get and
     * by doRemove.
     */
    protected AssociatedServiceNames doGet(String aliasName) {
        AssociatedServiceNames rcn = null;
        Element element = helper.getCache().get(aliasName);
        if (element != null) {
            Serializable value = element.getValue();
            if (value instanceof Document) {
                rcn = docToNames((Document) value);
            }
        }
        return rcn;
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache#add(com.zallador.pg.aliases.association.AssociatedServiceNames)
     */
    @Override
    public void add(final AssociatedServiceNames associatedServiceNames) {
        if (associatedServiceNames != null) {
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = { associatedServiceNames.getAliasName() };
                LOG_RES.logger().debug("0203.0319", params);
            }

            helper.executeWithWriteLock(new KeyedOperation<String>(associatedServiceNames.getAliasName()) {
                @Override
                public void run() {
                    doAddAliasServicesAssociation(associatedServiceNames);
                }
            });
        }
    }

    /**
     * Merges rather than overwrites, and changes the caller's object: with {A, B} cached and {B,
     * C} passed in, A is added to the incoming names and {B, C, A} is stored.
     */
    protected void doAddAliasServicesAssociation(AssociatedServiceNames inNames) {
        Element elemInCache = helper.getCache().get(inNames.getAliasName());
        if (elemInCache != null) {
            // Unlike doGet, the cached value is cast to Document without an instanceof check.
            AssociatedServiceNames oldRcn = docToNames((Document) elemInCache.getValue());
            if (oldRcn != null) {
                // Keep the old service names that are not part of the new entry
                Collection<String> allOldServices = oldRcn.getAllServices();
                Collection<String> toAdd = new ArrayList<String>();
                for (String oldService : allOldServices) {
                    // Only old services missing from the incoming entry are collected, so a name
                    // present in both is not added twice.
                    if (!inNames.getAllServices().contains(oldService)) {
                        toAdd.add(oldService);
                    }
                }
                inNames.addServiceNames(toAdd);
            }
        }
        // New entry must be added
        putInCache(inNames);
    }

    /**
     * If namesToDoc yields null nothing is put, so any entry already cached for the alias stays as
     * it was.
     */
    private void putInCache(AssociatedServiceNames inNames) {
        Document document = namesToDoc(inNames);
        if (document != null) {
            helper.getCache().put(new Element(inNames.getAliasName(), document));
        }
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache#list()
     */
    @Override
    public Collection<AssociatedServiceNames> list() {
        // Each key is fetched through get, which takes the read-lock operation once per key; a key
        // whose value is gone or is not a Document contributes a null, and the HashSet collapses
        // equal results.
        Collection<AssociatedServiceNames> associatedServiceNames = new HashSet<>();
        List<String> keys = helper.getCache().getKeys();
        if (keys != null && !keys.isEmpty()) {
            for (Object key : keys) {
                associatedServiceNames.add(get((String) key));
            }
        }
        return associatedServiceNames;
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache#listAliasNames()
     */
    @SuppressWarnings("unchecked")
    @Override
    public Collection<String> listAliasNames() {
        // Keys are turned into names with toString, with no decoding of the cached values.
        Collection<String> names = new HashSet();
        List<String> keys = helper.getCache().getKeys();
        if (keys != null && !keys.isEmpty()) {
            for (Object key : keys) {
                names.add(key.toString());
            }
        }
        if (LOG_RES.logger().isTraceEnabled()) {
            Object[] params = { names };
            LOG_RES.logger().trace("0203.0320", params);
        }
        return names;
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache#replace(AssociatedServiceNames)
     */
    @Override
    public void replace(final AssociatedServiceNames associatedServiceNames) {
        if (associatedServiceNames != null) {
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = { associatedServiceNames.getAliasName() };
                LOG_RES.logger().debug("0203.0321", params);
            }
            final String aliasName = associatedServiceNames.getAliasName();

            helper.executeWithWriteLock(new KeyedOperation<String>(aliasName) {
                @Override
                public void run() {
                    doReplace(associatedServiceNames, aliasName);
                }
            });
        }
    }

    /**
     * The second argument is the alias name used as the cache key; ehcache's replace only stores
     * the element when the key is already present, so replacing an alias that is not cached
     * changes nothing.
     */
    private void doReplace(AssociatedServiceNames inNames, String serviceName) {
        Document newDoc = namesToDoc(inNames);
        Element newEl = new Element(serviceName, newDoc);
        helper.getCache().replace(newEl);
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache#remove(AssociatedServiceNames)
     */
    @Override
    public void remove(final AssociatedServiceNames associatedServiceNames) {
        if (associatedServiceNames != null) {
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = { associatedServiceNames.getAliasName() };
                LOG_RES.logger().debug("0203.0322", params);
            }

            removeRcn(associatedServiceNames);
        }
    }

    /**
     * Unlike the other operations, this one is keyed by the AssociatedServiceNames object rather
     * than by its alias name string.
     */
    protected void removeRcn(final AssociatedServiceNames inNames) {
        helper.executeWithWriteLock(new KeyedOperation<AssociatedServiceNames>(inNames) {
            public void run() {
                doRemove(inNames);
            }
        });
    }

    /**
     * Subtracts the given services from the cached ones: with {A, B, C} cached, removing {B}
     * rewrites the entry as {A, C}, while removing {A, B, C} deletes the entry.
     */
    private void doRemove(AssociatedServiceNames inNames) {
        String aliasName = inNames.getAliasName();

        // Remove from old names
        AssociatedServiceNames oldAsso = doGet(aliasName);
        if (oldAsso == null) {
            // Nothing cached under this alias
            return;
        }
        Collection<String> oldServices = oldAsso.getAllServices();
        Collection<String> servicesToRemove = inNames.getAllServices();
        // The leftover set decides the outcome, so service names passed in that were never cached
        // have no effect.
        oldServices.removeAll(servicesToRemove);
        if (oldServices.size() == 0) {
            // Nothing left under this alias
            doRemove(aliasName);
        } else {
            // There are still remaining names
            AssociatedServiceNames newNames = new AssociatedServiceNames(aliasName);
            newNames.addServiceNames(oldServices);
            // Goes through doReplace, which only succeeds because the entry is known to exist at
            // this point.
            doReplace(newNames, aliasName);
        }
    }

    /**
     * Deletes the whole entry for the alias regardless of its services.
     */
    private void doRemove(String aliasName) {
        helper.getCache().remove(aliasName);
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache#remove(java.lang.String)
     */
    @Override
    public void remove(final String aliasName) {
        // No null check is made here, unlike remove by AssociatedServiceNames, so the alias name
        // goes to the log and to the cache as given.
        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = { aliasName };
            LOG_RES.logger().debug("0203.0322", params);
        }

        helper.executeWithWriteLock(new KeyedOperation<String>(aliasName) {
            @Override
            public void run() {
                doRemove(aliasName);
            }
        });
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache#open()
     */
    @Override
    public void open() {
        helper.open();
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache#close()
     */
    @Override
    public void close() {
        helper.close();
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache#addCacheListener(com.zallador.pg.pgmen.cache.EntryListenerCallOut)
     */
    @Override
    public GenericEntryListener addCacheListener(EntryListenerCallOut inCode) {
        return helper.addCacheListener(inCode);
    }

    /**
     * @see com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache#removeCacheListener(com.zallador.pg.pgmen.cache.GenericEntryListener)
     */
    @Override
    public void removeCacheListener(GenericEntryListener inListener) {
        helper.removeCacheListener(inListener);
    }

    /**
     * Registers a raw ehcache listener through the helper, unlike addCacheListener, which takes an
     * EntryListenerCallOut and returns a GenericEntryListener.
     */
    void addListener(CacheEventListener inListener) {
        helper.addListener(inListener);
    }
}
