package com.zallador.pg.pgmen.cache;

import java.util.Date;

/**
 * Cluster-wide view of the cache lifecycle, the member doing updates, the last update times,
 * change listeners and the controlling-node lock element.
 */
public interface ClusterStatusCache extends CacheOperations {

    /**
     * These keys name entries in the shared cache, so every member must use the same strings.
     */
    static final String CACHE_STATE_KEY = "sag.mediator.pgmen.cache.state";
    static final String LAST_SVC_UPDATE_KEY = "sag.mediator.pgmen.last.svc.update";
    static final String LAST_CONSUMER_UPDATE_KEY = "sag.mediator.pgmen.last.consumer.update";
    static final String LAST_REGISTERED_CONSUMER_UPDATE_KEY = "sag.mediator.pgmen.last.registered.consumer.update";
    static final String LAST_SVC_NOTIFY_KEY = "sag.mediator.pgmen.last.svc.notify";

    /**
     * Marks that no member is updating, so no real member uid may have this text.
     */
    static final String NON_UPDATING_MEMBER_UID = "no.member.is.updating.cache";
    /**
     * Key of the shared element whose presence marks the controlling node. ControllingNodeLocker
     * inserts it through lockControllingNodeElement and removes it with the same thread id.
     */
    static final String CONTROLLING_NODE_KEY = "sagMediatorPgmenControllingNode";

    /**
     * One of INITIALIZING, RUNNING, UPDATING or BLANK, as held in the shared cache.
     */
    public CacheState getCacheState();

    public String getCacheUpdatingMember();

    public boolean stateToInitIfRequired();

    /**
     * Ensure that only one JVM should be able to promote this to running.
     * @param memberUid - String; unique key of the promoting JVM.
     */
    @Deprecated
    public boolean stateToInitIfRequired(String memberUid);
    
    /**
     * If the cache is currently being initialized, this method will install the
     * provided listener and then re-check the state of the cache. If the cache
     * is no longer initializing, it returns <b>null</b>. If the cache remains
     * initializing, it returns the provided listener.
     *
     * @param listener - EntryListenerCallOut; the listener to be added if the
     *                 cache is still initializing.
     *
     * @return GenericEntryListener; the listener if the cache remains
     *         initializing, otherwise null.
     */
    public GenericEntryListener addListenerIfInitializing(EntryListenerCallOut listener);

    public boolean stateToUpdateIfAllowed();
    
    /**
     * Ensure that only one initiator should be able to succeed to promote a running cache update process.
     * @param memberUid - String; unique key of the promoting JVM.
     */
    public boolean memberToCurrentIfAllowed(String memberUid);

    public void stateToRunning();

    public void release();

    public boolean isKeyForInitState(String key);

    public Date getLastServiceUpdateTime();

    public void setLastServiceUpdateTime(Date time);

    public Date getLastConsumerUpdateTime();

    public void setLastConsumerUpdateTime(Date time);

    public Date getLastRegisteredConsumerNamesUpdateTime();

    public void setLastRegisteredConsumerNamesUpdateTime(Date time);
    
    /**
     * Adds a cache Listener for entries that may change on other cluster nodes.
     *
     * @param listener - EntryListenerCallOut; the listener in need to be
     *                 installed.
     * @return GenericEntryListener; the non-null implementation proxy of the
     *         listener.
     */
    public GenericEntryListener addCacheListener(EntryListenerCallOut listener);

    /**
     * Removes the provided listener from getting updated for cache entry
     * changes. The provided listener should be the one returned by
     * {@link #addCacheListener(EntryListenerCallOut)}
     *
     * @param listener - GenericEntryListener; the listener in need to be removed.
     */
    public void removeCacheListener(GenericEntryListener listener);

    /**
     * Adds a cache listener for uid changes in the cluster. These may or may
     * not be yet running mediator instances.
     *
     * @param listener Listener to be notified whenever the cluster users change.
     * @return A placeholder of the given Listener that points to the correct
     *         reference on the cache.
     */
    public GenericMemberListener addCacheMemberListener(MemberListenerCallOut listener);

    /**
     * Removes a member listener previously returned by
     * {@link #addCacheMemberListener(MemberListenerCallOut)}.
     *
     * @param listener - GenericMemberListener; the listener in need to be removed.
     */
    public void removeCacheMemberListener(GenericMemberListener listener);

    @Deprecated
    public void resetCacheUpdateState();
    
    /**
     * As long as no other locking node stands on the list browsing to
     * add a new one, this will return true and insert the provided
     * information into the shared cache, otherwise false.
     *
     * @param inNodeUid  - String; network-wide unique identifier of the locking
     *                   node.
     * @param inThreadId - String; locking thread's (in this node) unique
     *                   identifier.
     * @return boolean; true, if the element had been inserted, else false.
     */
    boolean lockControllingNodeElement(String inNodeUid, String inThreadId);

    /**
     * UN-LOCKS the cache element (removes the element) holding
     * the information about an active controlling node from
     * the shared cache, but only if the correct threadId
     * is provided.
     *
     * @param inThreadId - String; the thread ID holding the lock, which must be
     *                   provided to safely remove the lock.
     */
    public void releaseControllingNodeElementLock(String inThreadId);

    /**
     * @return boolean; true, if this node holds the controlling node process
     * trigger lock, else false.
     */
    public boolean holdsTheControllingNodeElementLock();

}
