/*
 * Keeps API Portal state in the Ehcache cache named APIPortalCommunicationCache, delegating cache
 * access, locking and listener management to an owned EhcacheCacheImplementationBase instead of
 * subclassing it. A single APIPortalCommunication is held under the fixed key
 * APIPortalCommunicationDetail, and any number of config maps are held under keys built from their
 * id and name. Writes and deletes run inside KeyedOperation instances passed to the helper's
 * executeWithWriteLock and log the key through the private add and delete; reads go straight to
 * the cache without a lock. Both read paths filter values by type, so the two kinds of entry can
 * share one cache.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.apiportal.APIPortalCommunication;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.APIPortalCommunicationCache;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.webmethods.sc.LocalizedMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

public class EhcacheAPIPortalCommunicationCache implements APIPortalCommunicationCache {
    public static final String CACHE_NAME = "APIPortalCommunicationCache";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(EhcacheAPIPortalCommunicationCache.class,
            PGLoggingResources.LoggingFacility.CORE);

    /**
     * Created in the constructor; every method here reaches the cache, the write lock and the
     * listeners through it.
     */
    private EhcacheCacheImplementationBase ehcacheHelper;

    public EhcacheAPIPortalCommunicationCache(CacheManager cacheMgr) {

        ehcacheHelper = new EhcacheCacheImplementationBase(cacheMgr, CACHE_NAME);
    }

    public void addAPIPortalCommunication(final APIPortalCommunication apiportalComm) {
        // A null communication is rejected with the localized message before any lock is taken.
        if (apiportalComm == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0010.0455");
            throw new IllegalArgumentException(msg.getMessage());
        }

        // The key is fixed, so each call replaces the previously stored communication.
        ehcacheHelper.executeWithWriteLock(new KeyedOperation<String>("APIPortalCommunicationDetail") {
            @Override
            public void run() {
                add(key, apiportalComm);
            }
        });
    }

    /**
     * Reads without a lock. Returns null if nothing is stored or if the stored value is not an
     * APIPortalCommunication.
     */
    public APIPortalCommunication getAPIPortalCommunication() {
        Ehcache myCache = getCache();

        return extractAPIPortalCommunication(myCache.get("APIPortalCommunicationDetail"));
    }

    public void addAPIPortalConfig(final Map<String, Object> config) {
        // The key is built before locking, so a null config throws NullPointerException in
        // getAPIPortalConfigKey. The cast in run requires a HashMap, which supplies the
        // Serializable value that add needs; any other Map type throws ClassCastException.
        ehcacheHelper.executeWithWriteLock(new KeyedOperation<String>(getAPIPortalConfigKey(config)) {
            @Override
            public void run() {
                add(key, (HashMap<String, Object>) config);
            }
        });
    }

    public void deleteAPIPortalConfig(final Map<String, Object> config) {
        // Builds the same key as addAPIPortalConfig, so only the id and name of the passed map
        // matter; its other fields need not match the stored config.
        ehcacheHelper.executeWithWriteLock(new KeyedOperation<String>(getAPIPortalConfigKey(config)) {
            @Override
            public void run() {
                delete(key);
            }
        });
    }

    public List<Map<String, Object>> getAllAPIPortalConfigs() {
        List<Map<String, Object>> configs = new ArrayList<Map<String, Object>>();
        Ehcache myCache = getCache();
        // Walks every key, including the communication key. extractAPIPortalConfig returns null
        // for values that are not a Map and for keys removed since getKeys ran, so those entries
        // are skipped.
        List<String> keys = myCache.getKeys();
        for (String key : keys) {
            Map<String, Object> config = extractAPIPortalConfig(myCache.get(key));
            if (config != null) {
                configs.add(config);
            }
        }
        return configs;
    }

    public GenericEntryListener addCacheListener(EntryListenerCallOut elco) {
        return ehcacheHelper.addCacheListener(elco);
    }

    public void removeCacheListener(GenericEntryListener gel) {
        ehcacheHelper.removeCacheListener(gel);
    }
    public void addListener(CacheEventListener cel){
        ehcacheHelper.addListener(cel);
    }

    private Ehcache getCache() {
        return ehcacheHelper.getCache();
    }

    /**
     * Both write paths use this method. After the put it logs the key and value at info level, so
     * config contents appear in the log.
     */
    private void add(String key, Serializable value) {
        Ehcache myCache = getCache();

        myCache.put(new Element(key, value));

        final Object[] params = {key, value};
        LOG_RES.logger().info("0010.0456", params);

    }

    private void delete(String key) {
        Ehcache myCache = getCache();

        myCache.remove(key);

        final Object[] params = {key};
        LOG_RES.logger().info("0010.0460", params);

    }

    /**
     * getObjectValue returns the stored object whatever its type; the instanceof check turns a
     * missing or foreign value into null.
     */
    private APIPortalCommunication extractAPIPortalCommunication(Element elem) {
        APIPortalCommunication apiportalComm = null;
        if (elem != null) {
            Object elemObj = elem.getObjectValue();
            if (elemObj instanceof APIPortalCommunication) {
                apiportalComm = (APIPortalCommunication) elemObj;
            }
        }
        return apiportalComm;
    }

    private Map<String, Object> extractAPIPortalConfig(Element elem) {
        Map<String, Object> config = null;
        if (elem != null) {
            Object elemObj = elem.getObjectValue();
            if (elemObj instanceof Map) {
                config = (Map<String, Object>) elemObj;
            }
        }
        return config;
    }

    private String getAPIPortalConfigKey(Map<String, Object> config) {
        // For example, id 7 and name prod give APIPortalConfig_7_prod. A missing id or name
        // becomes the text null, so two configs that both lack id and name share the key
        // APIPortalConfig_null_null.
        return "APIPortalConfig_" + config.get("id") + "_" + config.get("name");
    }

}
