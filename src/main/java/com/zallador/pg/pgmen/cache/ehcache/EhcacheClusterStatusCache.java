package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.CacheState;
import com.zallador.pg.pgmen.cache.CacheUpdateState;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.GenericMemberListener;
import com.zallador.pg.pgmen.cache.MemberListenerCallOut;
import com.zallador.pg.util.CollectionUtils;

import java.io.Serializable;
import java.util.Date;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterScheme;
import net.sf.ehcache.cluster.ClusterSchemeNotAvailableException;
import net.sf.ehcache.constructs.nonstop.NonStopCacheException;

/**
 * Cluster-wide status record kept in one Ehcache cache. The init/update state lives under the key
 * "sag.mediator.pgmen.cache.state", and every change to it goes through a write lock on that key.
 */
public class EhcacheClusterStatusCache extends EhcacheCacheImplementationBase implements ClusterStatusCache {

    // ---------------- Fields: ----------------

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EhcacheClusterStatusCache.class, PGLoggingResources.LoggingFacility.MEN_CACHE);

    // ---------------- Constants: ----------------

    public static final String CONTROLLING_NODE_KEY = "sagMediatorPgmenControllingNode";
    public static final String CACHE_NAME= "ClusterStatusCache";


    /**
     * Ctor
     */
    public EhcacheClusterStatusCache(CacheManager inFacade) {
        super(inFacade, CACHE_NAME);
        // Seeds a BLANK state only when nothing is stored yet, so constructing this object on
        // another member does not overwrite a state already in the cache.
        initCacheUpdateState();
    }

    // ---------------- Public methods: ----------------

    @Override
    public CacheState getCacheState() {
        CacheUpdateState updState = getCacheUpdateState();
        // A missing state record reads as BLANK, the same as a reset cache.
        return  updState == null ? CacheState.BLANK : updState.getState();
    }

    @Override
    public String getCacheUpdatingMember() {
        // This sentinel is returned both when there is no state record and when its member UID is
        // null or empty.
        String returnUid = "no.member.is.updating.cache";
        CacheUpdateState updState = getCacheUpdateState();
        if (updState != null) {
        	String tempStr = updState.getMemberUid();
        	if (neitherNullNorEmpty(tempStr)) {
        		returnUid = tempStr;
        	}
        }
        return returnUid;
    }

    @Override
    @SuppressWarnings("synthetic-access")
    public boolean stateToInitIfRequired() {
    	// One-element array so the anonymous operation can hand its result back; captured locals
    	// must be effectively final.
    	final boolean[] rc = {false};
        executeWithWriteLock(new KeyedOperation<String>("sag.mediator.pgmen.cache.state") {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                rc[0] = stateToInit("sag.mediator.pgmen.cache.state");
            }
        });
        return rc[0];
    }

    /**
     * Initialize the cache state (within a write lock).
     * @param inKey Cache key of the cache state
     * @return true if successful; false otherwise (e.g., initialization is not required)
     */
    private boolean stateToInit(final String inKey) {
    	// Moves to INITIALIZING only from BLANK or no state. Of concurrent callers, only the first
    	// one inside the lock gets true.
    	boolean rc = false;
        CacheUpdateState state = getCacheUpdateState();
        if (initIsRequired(state)) {
        	CacheState newCacheState = CacheState.INITIALIZING;
        	// The local member is recorded as the one initializing.
        	String newMember = getClusterMemberId();
        	state = createUpdateState(newCacheState, newMember);
        	getCache().put(new Element(inKey, state));
        	if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {newCacheState, newMember};
                LOG_RES.logger().debug("0203.0039", params);
            }
            rc = true;
        }
        return rc;
    }

    @Override
    @SuppressWarnings("synthetic-access")
    public boolean stateToInitIfRequired(final String inMemberUid) {
    	final boolean[] rc = {false};
        executeWithWriteLock(new KeyedOperation<String>("sag.mediator.pgmen.cache.state") {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                rc[0] = stateToInit("sag.mediator.pgmen.cache.state", inMemberUid);
            }
        });
        return rc[0];
    }

    /**
     * Initialize the cache state (within a write lock).
     * @param inKey Cache key of the cache state
     * @return true if successful; false otherwise (e.g., initialization is not required)
     */
    private boolean stateToInit(final String inKey, final String inMemberUid) {
    	// Same as the one-argument version, but records the given member UID instead of the local
    	// one.
    	boolean rc = false;
        CacheUpdateState state = getCacheUpdateState();
        if (initIsRequired(state)) {
        	CacheState newCacheState = CacheState.INITIALIZING;
        	state = createUpdateState(newCacheState, inMemberUid);
        	getCache().put(new Element(inKey, state));
        	if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {newCacheState, inMemberUid};
                LOG_RES.logger().debug("0203.0039", params);
            }
            rc = true;
        }
        return rc;
    }

    @Override
    public GenericEntryListener addListenerIfInitializing(final EntryListenerCallOut inCode) {
        // Stays null unless the state was INITIALIZING (or unknown) while the lock was held.
        final GenericEntryListener[] returnListeners = {null};
        executeWithWriteLock(new KeyedOperation<String>("sag.mediator.pgmen.cache.state") {
            @Override
            public void run() {
                returnListeners[0] = addListener(inCode);
            }
        });
        return returnListeners[0];
    }

    private GenericEntryListener addListener(EntryListenerCallOut inCode) {
        GenericEntryListener returnListener = null;
        CacheState state = getCacheState();
        // getCacheState() maps a missing record to BLANK, so null here means a stored record whose
        // state is null. No listener is added after initialization has finished.
        if ((state == null || state == CacheState.INITIALIZING)) {
            returnListener = addCacheListener(inCode);
            if (LOG_RES.logger().isDebugEnabled()) {
                LOG_RES.logger().debug("0203.0040", returnListener);
            }
        }
        return returnListener;
    }

    @Override
    public boolean stateToUpdateIfAllowed() {
    	final boolean[] rc = {false};
        executeWithWriteLock(new KeyedOperation<String>("sag.mediator.pgmen.cache.state") {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                rc[0] = stateToUpdate("sag.mediator.pgmen.cache.state");
            }
        });
        return rc[0];
    }

    /**
     * Set the cache state to "UPDATING" (within a write lock).
     * @param inKey Cache key of the cache state
     * @return true if successful; false otherwise (e.g., cache is not in a state that
     *                                              allows cache updates.)
     */
    private boolean stateToUpdate(final String inKey) {
    	// UPDATING is reachable only from RUNNING or from no state record; INITIALIZING, BLANK and
    	// UPDATING all return false.
    	boolean rc = false;
        CacheUpdateState state = getCacheUpdateState();
        if (updateIsAllowed(state)) {
        	CacheState newCacheState = CacheState.UPDATING;
        	String newMember = getClusterMemberId();
        	state = createUpdateState(newCacheState, newMember);
        	getCache().put(new Element(inKey, state));
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {newCacheState, newMember};
                LOG_RES.logger().debug("0203.0039", params);
            }
            rc = true;
        }
        return rc;
    }

    @Override
    @SuppressWarnings("synthetic-access")
    public boolean memberToCurrentIfAllowed(final String inOrigMember) {
        final boolean[] rc = {false};
        // The lock is taken on the state key.
        executeWithWriteLock(new KeyedOperation<String>("sag.mediator.pgmen.cache.state") {
            @Override
            public void run() {
                rc[0] = memberToCurrent(inOrigMember);
            }
        });
        return rc[0];
    }

    /**
     * Change the cache updating member (within a write lock).
     * @param inOrigMember member UID
     * @return true if successful; false otherwise (e.g., the current member does not match
     *                                              the inOrigMember parameter.)
     */
    private boolean memberToCurrent(final String inOrigMember) {
    	// Hands an INITIALIZING state over to the local member. This happens only if the recorded
    	// member equals inOrigMember; a null inOrigMember never matches.
    	boolean rc = false;
        CacheUpdateState state = getCacheUpdateState();
        String stateKey = "sag.mediator.pgmen.cache.state";
        if (initMemberChangeIsAllowed(state, inOrigMember)) {
        	CacheState newCacheState = CacheState.INITIALIZING;
        	String newMember = cacheFacade.getLocalMemberUid();
        	state = createUpdateState(newCacheState, newMember);
        	getCache().put(new Element(stateKey, state));
        	if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {newCacheState, newMember};
                LOG_RES.logger().debug("0203.0039", params);
            }
            rc = true;
        }
        return rc;
    }

    @Override
    public void stateToRunning() {
    	// Keeps the current updating member. When none is set, the "no.member.is.updating.cache"
    	// sentinel is stored as the member. The read happens before updateCache takes the lock.
    	String updatingMember = getCacheUpdatingMember();
        CacheUpdateState newState = createUpdateState(CacheState.RUNNING, updatingMember);
        updateCache("sag.mediator.pgmen.cache.state", newState);
    }

    @Override
    public void release() {
    	// Disposes the whole cache, not only this member's entries.
    	Ehcache myCache = getCache();
    	if (myCache != null) {
    		myCache.dispose();
    	}
    }

    @Override
    public boolean isKeyForInitState(String inStr) {
        return (inStr == null) ? false : "sag.mediator.pgmen.cache.state".equals(inStr);
    }

    @Override
    public Date getLastServiceUpdateTime() {
        // Returns a copy, so callers cannot change the cached Date instance.
        return retrieveDateCopy("sag.mediator.pgmen.last.svc.update");
    }

    @Override
    public void setLastServiceUpdateTime(Date inDate) {
        // Stores a copy; a null date is stored as a null value.
        updateCache("sag.mediator.pgmen.last.svc.update", cloneDate(inDate));
    }

    @Override
    public Date getLastConsumerUpdateTime() {
        return retrieveDateCopy("sag.mediator.pgmen.last.consumer.update");
    }

    @Override
    public void setLastConsumerUpdateTime(Date inDate) {
        updateCache("sag.mediator.pgmen.last.consumer.update", cloneDate(inDate));
    }

    private Date retrieveDateCopy(String inKey) {
        Date cachedObj = getElement(inKey, Date.class);
        // A missing key, or a value that getElementValue does not return as a Date, gives null.
        return cachedObj == null ? null : cloneDate(cachedObj);
    }

    private Date cloneDate(Date inDate) {
        Date returnDate = null;
        if (inDate != null) {
            returnDate = new Date(inDate.getTime());
        }
        return returnDate;
    }

    public boolean lockControllingNodeElement(String inNodeId, String inThreadId) {
    	// The element is written only after tryLock succeeds. On a true result the calling thread
    	// holds the write lock on CONTROLLING_NODE_KEY and must free it with
    	// releaseControllingNodeElementLock.
    	boolean holdsLock = tryLock(CONTROLLING_NODE_KEY, 1);
    	if (holdsLock) {
    		holdsLock = updateControllingNodeElement(inNodeId, inThreadId);
    	}
    	return holdsLock;
    }

    private boolean updateControllingNodeElement(String inNodeId, String inThreadId) {
        boolean rc = false;
        try {
            // The value is just the node id; ownership is shown by holding the write lock, not by
            // this value.
            getCache().put(new Element(CONTROLLING_NODE_KEY, inNodeId));
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {inThreadId, inNodeId};
                LOG_RES.logger().debug("0203.0066", params);
            }
            rc = true;
        } catch (NonStopCacheException nsce) {
            Object[] params = new Object[] {inThreadId, nsce.getClass().getName(), nsce.getLocalizedMessage()};
            LOG_RES.logger().error("0203.0082", params, nsce);
            rc = false;
            try {
                getCache().releaseWriteLockOnKey(CONTROLLING_NODE_KEY);
            }
            catch (Throwable t) {
                params = new Object[] {"EhcacheClusterStatusCache", inThreadId, t.getClass().getName(), t.getLocalizedMessage()};
                LOG_RES.logger().debug("0203.0081", params);
            }
        } catch (Exception e) {
            Object[] params = new Object[] {inThreadId, e.getClass().getName(), e.getLocalizedMessage()};
            LOG_RES.logger().error("0203.0082", params, e);
            rc = false;
            // Because the writelock got obtained before the exception occurred, we must release the lock:
        	try {
                getCache().releaseWriteLockOnKey(CONTROLLING_NODE_KEY);
        	}
        	catch (Throwable t) {
        		params = new Object[] {"EhcacheClusterStatusCache", inThreadId, t.getClass().getName(), t.getLocalizedMessage()};
                LOG_RES.logger().debug("0203.0081", params);
        	}
        }
        return rc;
    }

    public boolean holdsTheControllingNodeElementLock() {
    	// Checks only the calling thread, so a lock held by another thread or member reports
    	// false.
    	return getCache().isWriteLockedByCurrentThread(CONTROLLING_NODE_KEY);
    }

    public void releaseControllingNodeElementLock(String inThreadId) {
        // Releasing without holding the lock is logged as an error instead of being passed to
        // Ehcache.
        if (holdsTheControllingNodeElementLock()) {
        	getCache().releaseWriteLockOnKey(CONTROLLING_NODE_KEY);
        } else {
            Object[] params = new Object[] {inThreadId, CONTROLLING_NODE_KEY};
            LOG_RES.logger().error("0203.0072", params);
        }
    }

    @Override
    public Date getLastRegisteredConsumerNamesUpdateTime() {
        // Unlike the other two timestamps, this Date is returned and stored without copying.
        return getElement("sag.mediator.pgmen.last.registered.consumer.update", Date.class);
    }

    @Override
    public void setLastRegisteredConsumerNamesUpdateTime(Date inDate) {
        updateCache("sag.mediator.pgmen.last.registered.consumer.update", inDate);
    }

    /**
     * Has someone indicated that they belong on this state?
     * @param inState CacheUpdateState instance from cache
     * @return true if CacheUpdateState instance is null or CacheState.BLANK; false otherwise
     */
    private boolean initIsRequired(CacheUpdateState inState) {
        // BLANK and no record both count as "not yet initialized".
        return (inState == null || inState.getState() == CacheState.BLANK);
    }

    /**
     * Create a CacheUpdateState instance.
     * @param inState CacheState instance
     * @param inMember UID of the cluster member doing the thing
     * @return CacheUpdateState instance
     */
    private CacheUpdateState createUpdateState(CacheState inState, String inMember) {
        return new CacheUpdateState(inState, inMember);
    }

    /**
     * Has someone indicated that they belong on this state?
     * @param inState CacheUpdateState instance from cache
     * @return true if inState is null or CacheState.RUNNING; false otherwise
     */
    private boolean updateIsAllowed(CacheUpdateState inState) {
        return (inState == null || inState.getState() == CacheState.RUNNING);
    }

    private boolean initMemberChangeIsAllowed(CacheUpdateState inState, String inMemberId) {
    	boolean rc = false;
        if (inState != null && inState.getState() == CacheState.INITIALIZING) {
            // The member must match the one recorded for the INITIALIZING state.
            rc = inMemberId != null && inMemberId.equals(inState.getMemberUid());
        }
        return rc;
    }

    /**
     * Get an element from the cache and return its value. This method
     * will only return Java instances; i.e., not Java primitives.
     * @param inKey Key used to retrieve the element
     * @return Value corresponding to the key
     */
    private <T extends Serializable> T getElement(String inKey, Class<T> inClass) {
    	// getElementValue handles a missing element; a null result is logged like any other value.
    	T returnObj = getElementValue(getCache().get(inKey), inClass);
        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = new Object[] {inKey, returnObj};
            LOG_RES.logger().debug("0203.0024", params);
        }
        return returnObj;
    }

    /**
     * Put an element into the cache (within a write lock).
     * @param inKey Cache key
     * @param inObject Object instance to store
     */
    @SuppressWarnings("synthetic-access")
    private void updateCache(String inKey, Object inObject) {
        executeWithWriteLock(new KeyedOperation<Serializable>(inKey) {
            @Override
            public void run() {
                doUpdate(inKey, inObject);
            }
        });
    }

    /**
     * Actually perform the update.
     * @param inKey Cache key
     * @param inObject Object instance to store
     */
    @SuppressWarnings("synthetic-access")
    protected void doUpdate(String inKey, Object inObject) {
    	Ehcache myCache = getCache();
    	Element newEl = new Element(inKey, inObject);
    	// put for a new key and replace for an existing one. Replace does nothing when the key has
    	// no mapping, so the read decides which call is used.
    	if (myCache.get(inKey) == null) {
    		myCache.put(newEl);
    	}
    	else {
    		myCache.replace(newEl);
    	}        
        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = new Object[] {inKey, inObject};
            LOG_RES.logger().debug("0203.0025", params);
        }
    }

    /* (non-Javadoc)
	 * @see com.zallador.pg.pgmen.cache.ClusterStatusCache#addCacheMemberListener(com.zallador.pg.pgmen.cache.MemberListenerCallOut)
	 */
	@Override
	public GenericMemberListener addCacheMemberListener(MemberListenerCallOut inCode) {
		if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = new Object[] {inCode, getCacheName()};
            LOG_RES.logger().debug("0203.0013", params);
        }
		// The listener is returned even when no cluster is available to register it with.
		EhcacheMemberListener returnListener = new EhcacheMemberListener(inCode);
		CacheCluster cluster = getCacheCluster();
		if (cluster == null) {
	        Object[] params = new Object[] {getCacheName()};
	        LOG_RES.logger().info("0203.0070", params);
	    }
	    else {
	    	cluster.addTopologyListener(returnListener);
		}
		return returnListener;
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.pgmen.cache.ClusterStatusCache#removeCacheMemberListener(com.zallador.pg.pgmen.cache.GenericMemberListener)
	 */
	@Override
	public void removeCacheMemberListener(GenericMemberListener inListener) {
		LOG_RES.logger().debug("0203.0014", new Object[] {inListener, getCacheName()});
			CacheCluster cluster = getCacheCluster();
			if (cluster == null) {
		        Object[] params = new Object[] {getCacheName()};
		        LOG_RES.logger().info("0203.0070", params);
		    }
		    else {
		    	// The listener must be one returned by addCacheMemberListener; any other
		    	// GenericMemberListener throws ClassCastException here.
		    	cluster.removeTopologyListener((EhcacheMemberListener) inListener);
			}
	}

	/**
	 * Obtain the Terracotta cluster for this cache. 
	 * @return CacheCluster instance, if using Terracotta; the "single process" cluster, otherwise 
	 */
	private CacheCluster getCacheCluster() {
		CacheCluster returnCluster = null;
	    try {
	    	// Tries the Terracotta cluster first and falls back to the single-process cluster
	    	// scheme NONE.
	    	returnCluster = getCacheManager().getCluster(ClusterScheme.TERRACOTTA);
	    } catch (ClusterSchemeNotAvailableException csnae) {
	    	// Must not be running with Terracotta; get the "single process" cluster:
	    	Object[] params = new Object[] {"EhcacheClusterStateCache", csnae.getClass().getName()};
	        LOG_RES.logger().info("0203.0071", params);
	        returnCluster = getCacheManager().getCluster(ClusterScheme.NONE);
	    }
	    return returnCluster;
	}

    //---------------- Private methods: ----------------

    private String getClusterMemberId() {
        return cacheFacade.getLocalMemberUid();
    }

    /**
     * Use this mechanism to initialize the cache state; however- if a member aborts the init operation, or something else prevents the
     * CacheUpdateState instance from being updated, the immediate "downstream" code won't know if there's a problem.
     * Can only reset the cache state from within a write lock.
     */
    private void initCacheUpdateState() {
        // The check and the write are both done under the lock.
        executeWithWriteLock(new KeyedOperation<String>("sag.mediator.pgmen.cache.state") {
            @Override
            public void run() {
                CacheUpdateState prevState = getCacheUpdateState();
                if (prevState == null) {
                    @SuppressWarnings("synthetic-access")
                    CacheUpdateState newState = new CacheUpdateState(CacheState.BLANK, "no.member.is.updating.cache");
                    doUpdate("sag.mediator.pgmen.cache.state", newState );
                }
            }
        });
    }

    protected CacheUpdateState getCacheUpdateState() {
        return getElement("sag.mediator.pgmen.cache.state", CacheUpdateState.class);
    }

    /**
     * Convenience method.
     * @param inStr String
     * @return true if String is neither null nor empty
     */
    private static boolean neitherNullNorEmpty(String inStr) {
        return CollectionUtils.neitherNullNorEmpty(inStr);
    }

    @Override
    public void resetCacheUpdateState() {
        @SuppressWarnings("synthetic-access")
        CacheUpdateState newState = new CacheUpdateState(CacheState.BLANK, "no.member.is.updating.cache");
        // Unconditional reset to BLANK. Whatever state and member were stored before are lost, so
        // the next stateToInitIfRequired call succeeds.
        updateCache("sag.mediator.pgmen.cache.state", newState );
    }
}
