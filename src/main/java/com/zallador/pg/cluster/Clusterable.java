package com.zallador.pg.cluster;

import net.sf.ehcache.CacheManager;

/**
 * This interface gathers the methods to define static members and other methods
 * that are intentionally shared among multiple objects/classes.  An example is
 * getting a cache manager singleton and sharing it among all instances of the
 * implementing class, and any other class relying on the same need for caching.
 */
public interface Clusterable
    {
    /**
     * Interface fields are implicitly public, static and final; this is the bean name for the
     * cluster manager.
     */
    static final String BEAN_NAME = "clusterManager";

    public ClassLoader getServerClassLoader();

    public boolean isClustered();

    public CacheManager getCacheManager( String inName );
    public CacheManager getDefaultCacheManager();

    }
