package com.zallador.pg.cluster;

import com.zallador.pg.pgmen.cache.ehcache.EhcacheCacheFactory;
import com.zallador.pg.util.CollectionUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.sf.ehcache.CacheManager;

/**
 * ClusterManagerMock has stuff needed to stand in for the real ClusterManager in PGMen tests.
 * Basically, we need Ehcache CacheManager instances for configuration and tests, so we're
 * giving out those.  But rather than implementing the full functionality of ClusterManager,
 * we also default some of the methods to true/false.  A subclass should reset those
 * defaults as needed for a specific test.
 */
public class ClusterManagerMock implements Clusterable
    {
    /**
     * Leading slash makes the path absolute on the classpath, resolved through
     * EhcacheCacheFactory's class.
     */
    public static final String DEFAULT_CACHE_URL = "/resources/conf/Caching/ehcache.xml";

    protected boolean clustered = false;
    protected boolean active = false;
    // Registered Ehcache managers, keyed by manager name.
    protected Map<String, CacheManager> managerMap = 
        new HashMap<String, CacheManager>();

    @Override
    public ClassLoader getServerClassLoader()
        {
        return this.getClass().getClassLoader();
        }

    @Override
    public boolean isClustered()
        {
        return clustered;
        }

    public void setClustered( boolean flag )
        {
        clustered = flag;
        }

    public boolean isActive()
        {
        return active;
        }

    public void setActive( boolean flag )
        {
        active = flag;
        }

    /**
     * Add Ehcache resource URL from which a new CacheManager will be created.
     * Of course, don't bother if it already exists.
     * @param inUrl Resource URL for configuration data.
     */
    public void addEhcacheConfiguration( String inUrl )
        {
        CacheManager cacheManager = null;
        // The lookup uses this fixed name, not inUrl, so an existing manager with that name is
        // reused and the URL is then ignored.
        cacheManager = CacheManager.getCacheManager( "ZallaDor.IS.Mediator" );
        if (cacheManager == null)
            {
            cacheManager = createCacheManager( inUrl );
            }
        if (cacheManager != null)
            {
            // Registered under the name the configuration gives the manager, not under the URL.
            managerMap.put( cacheManager.getName(), cacheManager );
            }
        }

    @Override
    public CacheManager getCacheManager( String inName )
        {
        CacheManager returnMgr = null;
        if (CollectionUtils.eitherNullOrEmpty( inName ))
            {
            throw new IllegalArgumentException( "Null/empty cache manager name is unacceptable" );
            }
        // Loads the default configuration lazily on first use. Any other name must already be
        // registered, or an IllegalArgumentException follows.
        if( ! managerMap.containsKey("ZallaDor.IS.Mediator"))
            {
            addEhcacheConfiguration( DEFAULT_CACHE_URL );
            }
        returnMgr = managerMap.get( inName );
        if (returnMgr == null)
            {
            throw new IllegalArgumentException( "ClusterManagerMock has no manager named " +
                inName + " registered" );
            }
        return returnMgr;
        }

    @Override
    public CacheManager getDefaultCacheManager()
        {
        CacheManager returnMgr = getCacheManager( "ZallaDor.IS.Mediator" );
        return returnMgr;
        }

    /**
     * Create a CacheManager, again knowing that it's the default Ehcache one.
     * @param inUrl URL of resource containing configuration.
     * @return the newly created CacheManager
     */
    private CacheManager createCacheManager( String inUrl )
        {
        CacheManager cmgr;
          URL resourceUrl = EhcacheCacheFactory.class.getResource (inUrl);
          System.err.println("mock getting cache mgr using (" + resourceUrl+ ")");
          cmgr = new CacheManager (resourceUrl);
          System.err.println("mock(" + this + ") got this cache mgr: (" + cmgr + 
            "), hash(" + cmgr.hashCode () + "), status(" + cmgr.getStatus () + ")");
          return cmgr;
        }
    /**
     * Against a single registered CacheManager, perform the shutdown() method, and remove from
     * the map of registered members.
     * @param inManagerName Name of manager to shut down and remove
     */
    public void shutdownCacheManager( String inManagerName )
        {
        if (CollectionUtils.eitherNullOrEmpty( inManagerName ))
            {
            throw new IllegalArgumentException( "Null/empty cache manager name is unacceptable" );
            }
        // Unknown names are an error rather than a no-op; a known name is shut down and removed,
        // so a later lookup for it fails.
        if ( managerMap.containsKey( inManagerName ))
            {
            CacheManager mgr = managerMap.get( inManagerName );
            if (mgr != null)
                {
                mgr.shutdown();
                managerMap.remove( inManagerName );
                }
            }
        else
            {
            throw new IllegalArgumentException( "ClusterManagerMock has no manager named " +
                inManagerName + " registered" );
            }
        }
    /**
     * Ensures the default Ehcache CacheManager exists for use.
     */
    public void init()
        throws Exception
        {
        getDefaultCacheManager();
        }
    /**
     * Shut down the manager, and reset managerMap
     */
    private void shutdown()
        {
        // Every registered manager is shut down before the map is emptied.
        for( String nextName : managerMap.keySet() )
            {
            CacheManager nextMgr = managerMap.get( nextName );
            nextMgr.shutdown();
            }
        managerMap.clear();
        }
    }
