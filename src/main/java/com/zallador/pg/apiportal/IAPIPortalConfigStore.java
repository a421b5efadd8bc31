package com.zallador.pg.apiportal;

import java.util.Collection;

/**
 * Provides access to the configuration store for {@link IAPIPortalConfig}s. This interface is a SPI, implementation
 * classes
 * provide different persistent storage strategies. Client directly accessing this interface is not encouraged, but
 * provided as an potential extension point. Default implementation of {@link IAPIPortalConfigManager} should provide
 * support for most, if not all, use cases.
 */
public interface IAPIPortalConfigStore
{
    /**
     * This is the name the store is looked up by. Arguments are never null. Deleting an unknown ID
     * does nothing, and load returns an empty collection rather than null.
     */
    public static final String BEAN_NAME = "IAPIPortalConfigStore";

    /**
     * Store given {@link IAPIPortalConfig}.
     * 
     * @param config
     *            to be persisted, never null
     */
    public void store(IAPIPortalConfig config);

    /**
     * Delete the {@link IAPIPortalConfig} which is stored with the given <code>ID</code>. If {@link IAPIPortalConfig}
     * with
     * given <code>ID</code> does not exists, do nothing. Deleted configurations must not be resurrectable.
     * 
     * @param ID
     *            of the {@link IAPIPortalConfig} to be deleted, never null
     */
    public void delete(String ID);

    /**
     * @return a {@link Collection} of all {@link IAPIPortalConfig}s persisted to this store so far, never null
     */
    public Collection<IAPIPortalConfig> load();

}
