package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.pgmen.cache.IGenericCache;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.search.Query;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;

/**
 * Typed IGenericCache view over one named Ehcache; payloads are stored as given and cast back to V
 * on read.
 */
public class EhcacheGenericCache<V> extends EhcacheCacheImplementationBase implements IGenericCache<V> {

    private Ehcache ehcache;

    public EhcacheGenericCache(String cacheName, CacheManager cacheManager) {
        super(cacheName, cacheManager);
        // The cache is resolved once here; every later call uses this instance.
        ehcache = getCache();
    }

    /**
     * Returns the payload associated with the provided key, if found in the cache, or null otherwise
     * @param cacheKey The key to look up
     * @return The payload associated with the provided key, if found in the cache, or null otherwise
     */
    @SuppressWarnings("unchecked")
    @Override
    public V get(String cacheKey) {
        // The read runs inside a ContextClassLoaderSetter that try-with-resources closes even when
        // get throws. put does the same; getKeys, remove and isExpired do not.
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            Element element = this.ehcache.get(cacheKey);

            if (element == null)
                return null;

            // Unchecked cast: a value of another type fails only where the caller uses it as V.
            return (V) element.getObjectValue();
        }
    }

    /**
     * Returns a list of all the keys
     * @return A list of all the keys
     */
    @Override
    public List<String> getKeys() {
        return this.ehcache.getKeys();
    }

    /**
     * Returns <code>true</code> if this cache contains a mapping for the specified
     * key.
     *
     * @param cacheKey key whose presence in this cache is to be tested
     * @return <code>true</code> if this map contains a mapping for the specified key
     */
    @Override
    public boolean containsKey(String cacheKey) {
        return this.ehcache.isKeyInCache(cacheKey);
    }

    /**
     * Places the provided key and payload in the cache. If the cache previously contained a mapping for the key, the
     * old payload is replaced by the specified payload
     * @param key The key to place in the cache
     * @param payload The payload to place in the cache
     * @param ttl The TTL, in seconds, to use for this new cache entry. Use <code>null</code> to use the default TTl.
     */
    @Override
    public void put(String key, V payload, Integer ttl) {
        Element el = new Element(key, payload);
        
        // A null ttl keeps the cache's default TTL. For example, ttl 60 lets the entry live 60
        // seconds after the put.
        if (ttl != null) {
            el.setTimeToLive(ttl);
        }
        
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            this.ehcache.put(el);
        }
    }

    /**
     * Removes the mapping for the provided key, if any, from the cache
     * @param key The key to use for the removal
     * @return <code>true</code> if this cache previously contained a mapping for the key
     */
    @Override
    public boolean remove(String key) {
        return this.ehcache.remove(key);
    }

    /**
     * Returns <code>true</code> if a cache entry for the given key is expired or missing
     * @param key The key to check
     * @return <code>true</code> if there is no entry for the key or the entry is expired
     */
    @Override
    public boolean isExpired(String key) {
        // A missing key is reported as expired, so true means either absent or stale.
        Element element = this.ehcache.get(key);
        
        if (element == null)
            return true;
        
        return this.ehcache.isExpired(element);
    }

    /**
     * Performs a quick search through a user specified filed of the cache elements value.
     * @param searchAttributeName The name of the search attribute
     * @param searchValue The value the attribute must equal
     * @return A List<String> of all the keys paired with values which have the equal value in the specified field.
     */    
    @Override
    public List<String> executeEqualsQuery(String searchAttributeName, String searchValue) {
        
        // searchAttributeName must name a search attribute configured for this cache. The
        // attribute is resolved before the query runs.
        Query q = ehcache.createQuery()
                .includeValues()
                .includeKeys()
                .addCriteria(ehcache.getSearchAttribute(searchAttributeName)
                .eq(searchValue)).end();

        Results results = q.execute();
        List<String> resultKeys = new ArrayList<>();
        for (Result r: results.all()) {
            // Keys are cast to String because put only ever stores String keys.
            resultKeys.add((String)r.getKey());
        }

        return resultKeys;
    }
}
