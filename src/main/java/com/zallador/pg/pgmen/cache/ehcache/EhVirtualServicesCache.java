/*
 * Stores DeployedVsInfo objects in the Ehcache cache named VirtualServicesCache, keyed by service
 * name, using helpers inherited from EhcacheCacheImplementationBase. The public add and remove
 * methods wrap the protected doAdd and doRemove in a KeyedOperation and pass it to
 * executeWithWriteLock. listEntries reads each key through executeWithReadLock and doGet.
 * Single-element arrays let the anonymous operations hand a result back to the enclosing method,
 * because a captured local cannot be assigned from inside an inner class.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.integration.deployment.data.DeployedVsInfo;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.VirtualServicesCache;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

public class EhVirtualServicesCache extends EhcacheCacheImplementationBase implements VirtualServicesCache {
    public static final String CACHE_NAME = "VirtualServicesCache";

    public EhVirtualServicesCache(CacheManager inFacade) {
        super(inFacade, CACHE_NAME);
    }

    /**
     * The entry is keyed by the info's service name, so a second add with the same name replaces
     * the first. A null inInfo throws NullPointerException here.
     */
    public void add(final DeployedVsInfo inInfo) {
    	add(inInfo.getServiceName(),inInfo);
    }
    /**
     * Adds DeployedVsInfo for provided serviceName : Key of cache
     */
    public void add(final String inSvcName, final DeployedVsInfo inInfo) {
        executeWithWriteLock(new KeyedOperation<String>(inSvcName) {
            public void run() {
                doAdd(inSvcName, inInfo);
            }
        });
    }

    /**
     * Puts without looking for an existing entry; Ehcache's put overwrites any earlier value for
     * the same key.
     */
    protected void doAdd(String key, DeployedVsInfo vsInfo) {
        Ehcache myCache = getCache();
        myCache.put(new Element(key, vsInfo));
    }

    /**
     * Null or empty collections are ignored. Each element is added under its own write lock, so
     * the batch is not atomic and a failure part way leaves the earlier entries in place.
     */
    public void addAll(final Collection<DeployedVsInfo> inInfos) {
        if (inInfos != null && !inInfos.isEmpty()) {
            for (DeployedVsInfo inInfo : inInfos) {
                add(inInfo);
            }
        }
    }

    public DeployedVsInfo remove(final String inSvcName) {
        // This single-element array is a mutable holder: the anonymous run method cannot assign a
        // local, but it can store into the array, and remove returns that value once the lock call
        // finishes.
        final DeployedVsInfo[] vsInfo = {null};
        executeWithWriteLock(new KeyedOperation<String>(inSvcName) {
            public void run() {
                vsInfo[0] = doRemove(inSvcName);
            }
        });
        return vsInfo[0];
    }

    /**
     * Returns null when the name is not cached; otherwise it reads the value before removing the
     * entry, so the removed info can be handed back.
     */
    protected DeployedVsInfo doRemove(String inSvcName) {
        Ehcache myCache = getCache();

        DeployedVsInfo vsInfo = null;
        if (myCache.isKeyInCache(inSvcName)) {
            Element element = myCache.get(inSvcName);
            vsInfo = getElementValue(element, DeployedVsInfo.class);
            myCache.remove(inSvcName);
        }
        return vsInfo;
    }

    /**
     * Holds no resources of its own, so there is nothing to release.
     */
    public void release() {
    }

    @SuppressWarnings("unchecked")
    public Set<DeployedVsInfo> listEntries() {
        Set<DeployedVsInfo> vsInfos = new HashSet<DeployedVsInfo>();
        // Keys are snapshotted once without a lock. An entry removed before its turn gives null
        // from doGet and is left out, so the result can miss concurrent changes.
        List keys = getCache().getKeys();
        if (keys != null && !keys.isEmpty()) {
        	final Set<DeployedVsInfo> finalVsInfos = vsInfos;
            for (final Object key : keys) {
                // Each key is cast to Serializable to fit the KeyedOperation type; a key of any
                // other type would throw ClassCastException.
                executeWithReadLock(new KeyedOperation<Serializable>((Serializable) key) {
                    public void run() {
                        DeployedVsInfo info = doGet(this.key);
                        if (info != null) {
                            finalVsInfos.add(info);
                        }
                    }
                });
            }
        }

        return vsInfos;
    }

    /**
     * Returns null when the key is absent; otherwise it unwraps the element value as a
     * DeployedVsInfo.
     */
    protected DeployedVsInfo doGet(Object key) {
        DeployedVsInfo vsInfo = null;
        Ehcache myCache = getCache();
        Element elem = myCache.get(key);
        if (elem != null) {
            vsInfo = getElementValue(elem, DeployedVsInfo.class);
        }
        return vsInfo;
    }
}
