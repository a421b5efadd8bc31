package com.zallador.pg.pgmen.cache;

import com.zallador.pg.integration.deployment.data.DeployedVsInfo;

import java.util.Collection;
import java.util.Set;

/**
 * A VS cache that exists for the lifetime of the Integration Server runtime. This runtime cache needs to store
 * DeployedVsInfo instances, which contain data about the virtual services currently deployed.
 *
 */
public interface VirtualServicesCache {

    /** Key for storing a loosely validated state of the cache store in the cache. */
    static final String VS_CACHE_STATE_KEY = "virtual.services.cache.state";

    /**
     * This method supports storing a new entry, keyed by the name of the VS, to the existing map. If such an entry
     * already exists, it gets replaced by the input instance.
     *
     * @param inNewVsInfo The DeployedVsInfo instance, whose contents are to be added to the underlying store.
     */
    void add(DeployedVsInfo inNewVsInfo);

    /**
     * This method supports storing a new entry with the given key value, to the existing map. The key need not be the
     * name of the VS, which calls it, and allows greater flexibility. If such an entry already exists, it gets replaced
     * by the input instance.
     *
     * @param inKey The key that should be associated with the entry to be added to the underlying store.
     * @param inNewVsInfo The DeployedVsInfo instance, whose contents are to be added to the underlying store.
     */
    void add(final String inKey, DeployedVsInfo inNewVsInfo);

    /**
     * This method supports storing a new group of entries, keyed by the name of the VS, to the existing map. If such an
     * entry already exists, it gets replaced by the input instance.
     *
     * @param newValues
     *            The Collection of DeployedVsInfo instances, whose contents are to be added to the underlying store. If the input Collection is empty or null, no action is performed.
     */
    void addAll(Collection<DeployedVsInfo> newValues);

    /**
     * This method would allow removing the stored entry from the cache store, based on the name of the VS.
     *
     * @param inKey The name of the VS, whose entry should be removed.
     * @return The removed value (wrapped in a {@link DeployedVsInfo} object), or <tt>null</tt> if no value exists for
     * the given key
     */
    DeployedVsInfo remove(String inKey);

    /**
     * This method returns a Set view of all the profiles/VSs that are currently contained within the cache store. The
     * returned set is a snapshot copy of the data contained within the cache.
     *
     * @return A Set of DeployedVsInfo instances that are managed by the local cache store; this Set is a snapshot copy
     * of the cache store content, and it is disconnected from the underlying collection, in order to prevent concurrent
     * modification and to facilitate serializability. However, due to the same purpose, it may contain stale data, and
     * all operations should account for this.
     */
    Set<DeployedVsInfo> listEntries();

    /**
     * This method would make sure that the content of the VS cache are discarded by the cache manager. It should be
     * invoked upon destruction of the VS cache manager's instance, during server shutdown.
     */
    void release();

    /**
     * This method registers a new cache listener with the underlying cache, and returns the new listener instance that
     * was created to handle the events.
     *
     * @param inListenerHandler The handler for the new listener. This object contains the codes that should be executed
     * upon capturing the desired events by the new listener.
     * @return The Listener instance that was created to handle the events of the underlying cache.
     */
    GenericEntryListener addCacheListener(EntryListenerCallOut inListenerHandler);

    /**
     * This listener removes a cache listener from the list of registered cache listeners.
     *
     * @param inCUMEntryListener The listener instance that should be removed from the list of registered listeners. It
     * can be one of the listeners that were created through one of the registration operations.
     */
    void removeCacheListener(GenericEntryListener inCUMEntryListener);

}
