package com.zallador.pg.pgmen.cache;

import java.util.List;

/**
 * Cluster-shared store of notification data keyed by strings. Registered event handlers are told
 * of changes made on other nodes.
 */
public interface IClusterNotifierCache extends CacheOperations{
    
    /**
     * Adds an event handler for notification entries that may change on other cluster nodes.
     *
     * @param eventHandler - IEventHandler; the handler in need to be
     *                 installed.
     */
    public void addCacheEventListener(IEventHandler eventHandler);
    
    /**
     * This method saves gateway notification data to cache
     * 
     * @param key
     * @param NotifyData
     */
    public void putNotifyData(String key, Object NotifyData);
    /**
     * This method gives gateway notification data based on the key
     * @param key
     * @return NotifyData
     */
    public Object getNotifyData(String key);
    /**
     * This method removes gateway notification data based on the key
     * 
     * @param key
     */
    public void removeNotifyData(String key);
    /**
     * This method gives the keys of the notification data
     * 
     * @param filter
     * @return keys
     */
    public List<String> getAllKeys(String filter);
    
}
