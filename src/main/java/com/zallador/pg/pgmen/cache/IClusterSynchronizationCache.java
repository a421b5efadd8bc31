package com.zallador.pg.pgmen.cache;

import com.zallador.apigateway.api.synchronizer.SynchronzierData;

import java.util.Collection;

/**
 * Cluster-shared set of cluster UIDs plus synchronization data per gateway member. Each
 * lockComponentSyncData call on a gatewayUID is meant to be matched by unlockComponentSyncData for
 * the same gatewayUID.
 */
public interface IClusterSynchronizationCache extends CacheOperations{
    /**
     * This method saves a cluster UID to cache
     * 
     * @param clusterUID
     */
    public void putClusterUID(String clusterUID);
    /**
     * This method removes a cluster UID from cache
     * 
     * @param clusterUID
     */
    public void removeClusterUID(String clusterUID);
    /**
     * This method removes cluster UIDs from cache
     * 
     * @param clusterUIDs
     */
    public void removeClusterUIDs(Collection<String> clusterUIDs);
    /**
     * This method cleans all cluster UIDs from cache
     */
    public void cleanClusterUIDs();
    /**
     * This method gives all cluster UIDs
     * 
     * @return UIDs
     */
    public Collection<String> getClusterUIDs();
    /**
     * This method gives synchronization data from cache
     * 
     * @param gatewayUID
     */
    public Collection<SynchronzierData> getComponentSyncData(String gatewayUID);
    /**
     * This method saves synchronization data to cache
     *
     * @param gatewayUID
     * @param sydncDatas
     */
    public void putComponentSyncData(String gatewayUID, Collection<SynchronzierData> sydncDatas);
    /**
     * This method acquire lock the synchronization data for this gateway member
     *
     * @param gatewayUID
     */
    public void lockComponentSyncData(String gatewayUID);
    /**
     * This method release lock the synchronization data for this gateway member
     *
     * @param gatewayUID
     */
    public void unlockComponentSyncData(String gatewayUID);
    
}
