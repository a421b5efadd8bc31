package com.zallador.pg.pgmen.cache;

import java.util.Date;

/**
 * 
 * ClusterStatusCache contains the distributed in-memory data about a local cluster, including the
 * <ul>
 * <li>State of local PG/MEN cache
 * <li>Time of last ServiceRuntime update
 * <li>Other time stamps
 * </ul>
 * 
 */
public interface ClusterStatusCache
{

    /**
     * The name for the internal cache object state.
     */
    static final String CACHE_STATE_KEY = "sag.mediator.pgmen.cache.state";

    /**
     * The name of the last service definition update time.
     */
    static final String LAST_SVC_UPDATE_KEY = "sag.mediator.pgmen.last.svc.update";

    /**
     * The name of the last consumer application data update time.
     */
    static final String LAST_CONSUMER_UPDATE_KEY = "sag.mediator.pgmen.last.consumer.update";

    /**
     * The name of the last registered consumer application data update time.
     */
    static final String LAST_REGISTERED_CONSUMER_UPDATE_KEY =
            "sag.mediator.pgmen.last.registered.consumer.update";

    /**
     * The name of the last service notification time.
     */
    static final String LAST_SVC_NOTIFY_KEY = "sag.mediator.pgmen.last.svc.notify";

    /** Value for cache update process when no member is actually performing one. */
    static final String NON_UPDATING_MEMBER_UID = "no.member.is.updating.cache";

    /**
     * Get the current state for this PG/MEN cache instance
     * 
     * @see {@link CacheState}
     * 
     * @return The current CacheState enumeration value
     */
    public CacheState getCacheState();

    /**
     * Gets the cache updating member Universal ID. If there is no member is updating, then returns
     * NON_UPDATING_MEMBER_UID. If not cached, returns null.
     * 
     * @see #stateToInitIfRequired(String)
     */
    public String getCacheUpdatingMember();

    /**
     * Check state (and if needed, change) based on Running state for this cluster.
     * 
     * @return true if the increment was performed, false otherwise
     */
    public boolean stateToInitIfRequired();

    /**
     * check state (and if needed, change) based on the current running state for this cluster and
     * determines if memberId is the updating member; if not true, then do nothing.
     * <p>
     * This method requires locking the cache key.
     * 
     * @param inMemberId the unique id of the member that will perform the cache clear.
     * @return true if cache is intitializing
     */
    public boolean stateToInitIfRequired(String inMemberId);

    /**
     * Verifies if the member id matches N_U_ID, adds a call-out entry listener to the cache if
     * state is initializing, and lastly, verifies state change and if member id matches
     * NON_UPDATING_MEMBER_UID.
     * 
     * @param inListener the pg/men cache listener to attach for intialization. If cache is not
     *        initializing, null is returned.
     * @return intuitively, a GenericEntryListener if the MEN cache is in the init state, and
     *         otherwise, the reference to the inListener.
     */
    public GenericEntryListener addListenerIfInitializing(EntryListenerCallOut inListener);

    /**
     * Change state to updating for this member.
     * 
     * @see #memberToCurrentIfAllowed(String)
     * 
     * @return true if the state change was allowed
     */
    public boolean stateToUpdateIfAllowed();

    /**
     * Verifies that the caller is the acquiring member id and that the state of the cache is
     * updating. Unlocks the ClusterStatusCache.
     * 
     * @param inResponseChannelId id of calling member
     * @return true if the increment was performed, false otherwise
     */
    public boolean memberToCurrentIfAllowed(String inResponseChannelId);

    /**
     * Attempt to change state to indicate cluster is fully initialized (done with init and update
     * operations), then clear the reference to the updating member.
     */
    public void stateToRunning();

    /**
     * release all cluster status cache locks for members.
     */
    public void release();

    /**
     * Returns true if the given key is for the Cache's state or last update time.
     * 
     * @param inKey the key to check
     * @return true if the key is for the cache state or last update time, false otherwise
     */
    public boolean isKeyForInitState(String inKey);

    /**
     * Get the time the policy storage system was last notified that ALL the ServiceRuntime values
     * were updated (which can occur after a mass policy change).
     * 
     * @return The Date the policy definitions were last read from the GR config store
     */
    public Date getLastServiceUpdateTime();

    /**
     * Set the time the policy storage system was last notified that ALL the ServiceRuntime values
     * have been updated.
     * 
     * @param inDate The Date the policy definitions were last read.
     */
    public void setLastServiceUpdateTime(Date inDate);

    /**
     * Gets the time the consumer storage was last notified that ALL the Consumer values were
     * updated.
     * 
     * @return The Date the consumer definitions were last read
     */
    public Date getLastConsumerUpdateTime();

    /**
     * Set the time the consumer storage was last notified.
     * 
     * @param inDate The Date the consumer definitions were last read.
     */
    public void setLastConsumerUpdateTime(Date inDate);

    /**
     * Gets the time the registered consumer storage was last notified that ALL the registered
     * consumer names were updated.
     * 
     * @return The Date the registered consumer names were last updated
     */
    public Date getLastRegisteredConsumerNamesUpdateTime();

    /**
     * Set the time the registered consumer storage was last notified.
     * 
     * @param inDate The Date.
     */
    public void setLastRegisteredConsumerNamesUpdateTime(Date inDate);

    /**
     * Add a listener for locally-originating PG/MEN cache changes.
     * 
     * @param inCacheListener The asynchronous entry listener instance.
     * @return The entry listener ID, or null if the add did not succeed.
     */
    public GenericEntryListener addCacheListener(EntryListenerCallOut inCacheListener);

    /**
     * Remove a listener for locally-originating cluster status cache changes.
     * 
     * @param inEntryListener The listener to remove
     */
    public void removeCacheListener(GenericEntryListener inEntryListener);

    /**
     * Add a listener for the local node joining and leaving the cluster.
     * 
     * @param inMemberListener The listener to add as a member listener
     * @return The member listener ID, or null if the add did not succeed.
     */
    public GenericMemberListener addCacheMemberListener(MemberListenerCallOut inMemberListener);

    /**
     * Remove a listener for the local node joining and leaving the cluster.
     * 
     * @param inMemberListener The listener to remove
     */
    public void removeCacheMemberListener(GenericMemberListener inMemberListener);

    /**
     * Reset the cache updating member and state data.
     */
    public void resetCacheUpdateState();

    /**
     * LOCKS the cache element holding the information about an active
     * controlling node by inserting it into the shared cache, unless it is
     * already there.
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
