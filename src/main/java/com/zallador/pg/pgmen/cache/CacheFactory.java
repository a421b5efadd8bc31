package com.zallador.pg.pgmen.cache;

/**
 * Contract for cache providers. Most getters must return non-null, but getClusterStatusCache may
 * return null. isControllingNodeInCluster returns true outside cluster mode, and memberUidToName
 * must return a non-null name even for an unknown or null uid. CacheManager calls init exactly
 * once, right after creating the factory.
 */
public abstract class CacheFactory
{
    
    /**
     * Retrieve the generic metric cache object which will be keyed by Subscription ID
     * and holds a MetricSet object as the value.
     * 
     * @return A cache object configured with the default timeout that has not been
     * opened.
     */
    public abstract MetricAccumulatorCache getMetricAccumulatorCache();
    
    
    
    /**
     * @return An IntervalNotification cache that is configured with the generic 
     * IntervalNotification cache settings.  May not be <code>null</code>
     */
    public abstract IntervalNotificationCache getIntervalNotificationCache();
    
    
    
    /**
     * Returns a reference to the cache, keyed by consumer identifier, that holds
     * the current enforcement data for all of the consumers identified 
     * in the set of registered consumers.
     * 
     * @return A reference to the cache of consumer enforcement policy information.
     * May not be <code>null</code>
     */
    public abstract RuntimePolicyCache getControlCache();
    
    
    /**
     * Returns a reference to the cache of registered consumer names, which can be
     * used on any member to determine if the consumerId is valid.
     * 
     * @return May not be <code>null</code>
     */
    public abstract RegisteredConsumerNamesCache getRegisteredConsumerNamesCache();
    
    /**
     * Note: This does not force a reinitialization of this class so it is possible that the
     * returned object may not be initialized and/or not part of the coherent cluster.
     * @return The cache of cluster status objects. May return <code>null</code>.
     */
    public abstract ClusterStatusCache getClusterStatusCache();
    
    
    /**
     * Look up the active consumer applications cache of consumer applications that are
     * associated with consumer identifiers.
     * 
     * @return May not be <code>null</code>.
     */
    public abstract ConsumerApplicationsCache getConsumerApplicationsCache();
    
    /**
     * Look up the active API Keys cache of consumer applications that are
     * actively used by consumers.
     * 
     * @return May not be <code>null</code>.
     */
    public abstract ApiKeysCache getApiKeysCache();
    
    /**
     * Returns the CentraSiteCommunication cache for config details.
     * 
     * @return Should never be <code>null</code>.
     */
    public abstract CSCommunicationCache getCSCommunicationCache();
    
    /**
     * Returns the oauth2 tokens cache.
     * 
     * @return Should never be <code>null</code>.
     */
    public abstract OAuth2TokensCache getOAuth2TokensCache();
    
    /**
     * @return The properly initialized cache of virtual services.  May not be <code>null</code>.
     */
    public abstract VirtualServicesCache getVirtualServicesCache();

    
    /**
     * Returns the runtime aliases cache.
     */
    public abstract RuntimeAliasesCache getRuntimeAliasesCache();

    /**
     * Returns the cache associating runtime aliases with services.
     */
    public abstract RuntimeAliasServicesAssociationCache getRuntimeAliasServicesAssociationCache();
    
    /**
     * Returns the ESCommunicationCache for configuration details.
     */
    public abstract ESCommunicationCache getESCommunicationCache();

    /**
     * Returns the APIPortalCommunicationCache for configuration details
     */
    public abstract APIPortalCommunicationCache getAPIPortalCommunicationCache();
    
    /**
     * Returns the EDACommunicationCache for configuration details
     */
    public abstract EDACommunicationCache getEDACommunicationCache();
    
    /**
     * Returns whether the cache factory believes that the current node is the
     * controlling node in the cluster.  This returns TRUE if not in cluster
     * mode.
     */
    public abstract boolean isControllingNodeInCluster();

    
    /**
     * Gets the local Member Name which refers to the local cluster member when not
     * in cluster mode.
     * @return will never be <code>null</code>.
     */
    public abstract String getLocalMemberName();
    
    
    /**
     * Gets the uid of the local member when not
     * in cluster mode.  Note that this returns the same
     * value that the name method returns when not in cluster mode.
     * @return will never be <code>null</code>.
     */
    public abstract String getLocalMemberUid();
    
    /**
     * Converts the supplied uid into an understandable cluster member name.
     * Note that this must return a non-null value so when the cluster does not
     * exist or is not initialized, the name must reflect the degenerate member
     * name.
     * 
     * @param inUid The uid to convert to a name. May be <code>null</code>.
     * @return The cluster member name that identifies the member or the 
     * degenerate member name if the member is not identified.
     */
    public abstract String memberUidToName(String inUid);
    
    
    /**
     * Initializes the cache factory.
     */
    public abstract void init();
    
    
    /**
     * Destroys all of the associated cache objects and releases
     * all system resources.
     */
    public abstract void destroy();
    
    
    /**
     * Dumps the current state of the cache to the log in a user friendly form.
     */
    public abstract void traceDump();
    
    
    /**
     * Get the operations interface to support DenyByIPForFailedAuthCache.
     * @return	DenyByIPForFailedAuthCache
     */
    public DenyByIPForFailedAuthCache getDenyByIpForFailedAuthCache()
    {
        // Defaults to null, and CacheManager passes that null on to its callers.
        return null;
    }
}
