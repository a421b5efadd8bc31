package com.zallador.pg.pgmen.cache;

import com.zallador.pg.elasticsearch.ESCommunication;

/**
 * ES Communication storage interface.
 */
public interface ESCommunicationCache
{
    /** The cache key to use for reading and writing {@link ESCommunication} objects */
    static final String CACHE_KEY = "ESCommunicationDetail";
    
    /**
     * CACHE_KEY is the key this object is read and written under, so the setter and the getter
     * share that one entry.
     */
    public void setESCommunication(ESCommunication es );
    
    public ESCommunication getESCommunication();
    
    /**
     * Add a listener for local cache changes.
     * 
     * @param inCacheListener
     *            The asynchronous entry listener instance.
     * @return The entry listener ID, or null if the add did not succeed.
     */
    public GenericEntryListener addCacheListener(EntryListenerCallOut inCacheListener);

    /**
     * Remove a listener for local cache changes.
     * 
     * @param inEntryListener
     *            The listener to remove
     */
    public void removeCacheListener(GenericEntryListener inEntryListener);
}
