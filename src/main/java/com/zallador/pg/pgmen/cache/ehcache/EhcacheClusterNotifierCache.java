/*
 * Uses an Ehcache cache as a shared store for cluster notifications and component synchronization
 * data. Notification and sync entries are plain keyed puts, gets and removes, and keys can be
 * listed by prefix. Event handlers are attached as cache listeners. A list of cluster UIDs lives
 * under one key, and every change to it reads the list, edits it and puts it back while holding
 * that key's write lock, so edits from different callers run one after another.
 * lockComponentSyncData and unlockComponentSyncData expose the same key locking for sync data, and
 * callers must pair them.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.apigateway.api.synchronizer.SynchronzierData;
import com.zallador.pg.pgmen.cache.IClusterNotifierCache;
import com.zallador.pg.pgmen.cache.IClusterSynchronizationCache;
import com.zallador.pg.pgmen.cache.IEventHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class EhcacheClusterNotifierCache extends EhcacheCacheImplementationBase implements IClusterNotifierCache, IClusterSynchronizationCache {

    public EhcacheClusterNotifierCache(CacheManager cacheManager) {
        super("ClusterNotifierCache", cacheManager);
    }

    @Override
    public void addCacheEventListener(IEventHandler eventHandler) {
        addListener(new EhcacheEventListener(eventHandler));
    }

    @Override
    public void putNotifyData(String key, Object notifydata) {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            getCache().put(new Element(key, notifydata));
        }
    }

    @Override
    public Object getNotifyData(String key) {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            Element entry = getCache().get(key);
            if (entry == null) {
                return null;
            }

            return entry.getObjectValue();
        }
    }

    @Override
    public void removeNotifyData(String key) {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            getCache().remove(key);
        }
    }

    @Override
    public List<String> getAllKeys(String startKeyPattern) {
        List<String> allKeys = new ArrayList<>();

        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            List<?> allKeysFromCache = getCache().getKeys();
            // keys that are not strings are skipped
            for (Object keyObj : allKeysFromCache) {
                if (keyObj instanceof String) {
                    String key = (String) keyObj;
                    if (key.startsWith(startKeyPattern)) {
                        allKeys.add(key);
                    }
                }
            }
        }

        return allKeys;
    }

    private static String TERRACOTTA_CLUSTER_UID_KEY = "NotifierClusterUIDs";

    @Override
    public void putClusterUID(String clusterUID) {
        logger.traceString(() -> "UID: " + clusterUID);

        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            // The lock is taken before the read, so no other caller holding this lock can write
            // the list between this read and the put.
            lock(TERRACOTTA_CLUSTER_UID_KEY);
            try {
                Collection<String> allClusterUIDs = getClusterUIDs();
                // Duplicates are skipped, so a UID appears at most once as long as all additions
                // go through this method.
                if (!allClusterUIDs.contains(clusterUID)) {
                    allClusterUIDs.add(clusterUID);
                    getCache().put(new Element(TERRACOTTA_CLUSTER_UID_KEY, allClusterUIDs));
                }
            } finally {
                unlock(TERRACOTTA_CLUSTER_UID_KEY);
            }
        }
    }

    @Override
    public void removeClusterUID(String clusterUID) {
        logger.traceString(() -> "UID: " + clusterUID);

        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            lock(TERRACOTTA_CLUSTER_UID_KEY);
            try {
                Collection<String> allClusterUIDs = getClusterUIDs();
                allClusterUIDs.remove(clusterUID);
                getCache().put(new Element(TERRACOTTA_CLUSTER_UID_KEY, allClusterUIDs));
            } finally {
                unlock(TERRACOTTA_CLUSTER_UID_KEY);
            }
        }
    }

    @Override
    public void removeClusterUIDs(Collection<String> uids) {
        // An empty collection returns at once, without locking or writing.
        if (!uids.isEmpty()) {
            try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
                lock(TERRACOTTA_CLUSTER_UID_KEY);
                try {
                    Collection<String> allClusterUIDs = getClusterUIDs();
                    allClusterUIDs.removeAll(uids);
                    getCache().put(new Element(TERRACOTTA_CLUSTER_UID_KEY, allClusterUIDs));
                } finally {
                    unlock(TERRACOTTA_CLUSTER_UID_KEY);
                }
            }
        }
    }

    @Override
    public void cleanClusterUIDs() {
        logger.traceString(() -> "");

        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            lock(TERRACOTTA_CLUSTER_UID_KEY);
            try {
                // Stores a new empty list instead of removing the key, so getClusterUIDs then
                // finds an empty collection.
                getCache().put(new Element(TERRACOTTA_CLUSTER_UID_KEY, new ArrayList<String>()));
            } finally {
                unlock(TERRACOTTA_CLUSTER_UID_KEY);
            }
        }
    }

    @Override
    public Collection<String> getClusterUIDs() {
        logger.traceString(() -> "getClusterUIDs()");

        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            Element clusterUIDElement = getCache().get(TERRACOTTA_CLUSTER_UID_KEY);
            // A missing key or a value that is not a Collection yields a new empty list, so
            // callers never receive null.
            if (clusterUIDElement != null && clusterUIDElement.getObjectValue() instanceof Collection) {
                return (Collection<String>) clusterUIDElement.getObjectValue();
            }
        }

        return new ArrayList<>();
    }

    @Override
    public Collection<SynchronzierData> getComponentSyncData(String key) {
        logger.traceString(() -> "key: " + key);

        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            Element entry = getCache().get(key);
            // Same rule as getClusterUIDs: a missing or non-Collection value gives a new empty
            // list.
            if (entry != null && entry.getObjectValue() instanceof Collection) {
                return (Collection<SynchronzierData>) entry.getObjectValue();
            }
        }

        return new ArrayList<>();
    }

    @Override
    public void putComponentSyncData(String key, Collection<SynchronzierData> syncData) {
        logger.traceString(() -> "key: " + key);

        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            getCache().put(new Element(key, syncData));
        }
    }

    @Override
    public void lockComponentSyncData(String key) {
        // Blocks until the key's write lock is acquired; it must be followed by
        // unlockComponentSyncData on the same key.
        lock(key);
    }

    @Override
    public void unlockComponentSyncData(String key) {
        unlock(key);
    }

    private void lock(String key) {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            logger.traceString(() -> "EhcacheClusterNotifierCache.LOCK " + key);
            getCache().acquireWriteLockOnKey(key);
        }
    }

    private void unlock(String key) {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            unlockWrapper(() -> getCache().releaseWriteLockOnKey(key));

            logger.traceString(() -> "EhcacheClusterNotifierCache.UNLOCK " + key);
        }
    }
}
