package com.zallador.pg.apiportal;

import java.util.Collection;

/**
 * Provides access to API Portal configuration data.
 */
public interface IAPIPortalConfigManager
{
    /**
     * This is the name the manager is looked up by. updateConfig may throw, and
     * APIPortalCommunicationMgr catches and logs that. Unlike delete and update, clearConfigs
     * takes no addEvent flag.
     */
    public static final String BEAN_NAME = "IAPIPortalConfigManager";

    /**
     * @param id of the API Portal configuration
     * 
     * @return the API Portal configuration for passed in id, or null if none matches
     */
    public IAPIPortalConfig getConfig(String id);

    /**
     * @return the all API Portal configuration
     */
    public Collection<IAPIPortalConfig> getAllConfigs();
    
    /**
     * clear all configs
     */
    public void clearConfigs();
    
    /**
     * delete config by id; if 'addEvent' is true, an event will be put in the queue
     * notifying all others of the store config change; If false, this claster node will
     * do the update only locally.
     * 
     * @param id
     * @param addEvent
     */
    public void deleteConfig(String id, boolean addEvent);

    /**
     * update or put a new API Portal config; if 'addEvent' is true, an event will be pu into the queue;
     * If false, there will be no event published
     * 
     * @param config
     * @param addEvent
     * 
     * @throws Exception
     */
    public void updateConfig(IAPIPortalConfig config, boolean addEvent) throws Exception;
    
    /**
     * @return an {@link IAPIPortalConfigBuilder}
     */
    public IAPIPortalConfigBuilder newAPIPortalConfigBuilder();    
}
