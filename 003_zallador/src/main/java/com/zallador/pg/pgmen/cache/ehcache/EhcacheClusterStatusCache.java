/*
 * Keeps one shared cluster-wide record, in an Ehcache cache, of the cluster cache's lifecycle
 * state (BLANK, INITIALIZING, UPDATING, RUNNING) and of the member driving it, together with
 * several last-update timestamps and a write lock on a controlling-node entry. Each guarded
 * transition runs inside executeWithWriteLock on the state key. It reads the current
 * CacheUpdateState, checks it with initIsRequired, updateIsAllowed or initMemberChangeIsAllowed,
 * and only then puts the new state, so the check and the write sit in the same locked operation.
 * The constructor seeds a BLANK state when none exists. Callers then move it to INITIALIZING or
 * UPDATING, and stateToRunning sets RUNNING. Membership listeners are attached to the Terracotta
 * cluster, with a fallback to the non-clustered scheme.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.pgmen.cache.CacheState;
import com.zallador.pg.pgmen.cache.CacheUpdateState;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.GenericMemberListener;
import com.zallador.pg.pgmen.cache.KeyedOperation;
import com.zallador.pg.pgmen.cache.MemberListenerCallOut;
import com.zallador.pg.utils.CollectionUtils;

import java.io.Serializable;
import java.util.Date;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterScheme;
import net.sf.ehcache.cluster.ClusterSchemeNotAvailableException;

/**
 * This class provides the Ehcache implementation of the
 * ClusterStatusCache, which is used to keep track of the cluster cache's state.
 *
 */
public class EhcacheClusterStatusCache extends EhcacheCacheImplementationBase
        implements ClusterStatusCache {

    /**
     * The member UID for the current system, recorded as the updating member
     * when this system changes the cache state.
     */
    private String localMemberUid;

    /**
     * The constructor for the cache.
     * 
     * @param cacheManager
     *            A reference to the cache manager.
     * @param localMemberUid
     *            The member UID for the local system.
     */
    public EhcacheClusterStatusCache(CacheManager cacheManager, String localMemberUid) {
        super("ClusterStatusCache", cacheManager);
        this.localMemberUid = localMemberUid;
        // Seeds the state only if no member has stored one yet, so building this object on a
        // joining node leaves an existing cluster state untouched.
        initCacheUpdateState();
    }

    @Override
    public CacheState getCacheState() {
        CacheUpdateState updState = getCacheUpdateState();
        // A missing state entry reads as BLANK, the same value initCacheUpdateState would have
        // stored.
        return (updState == null) ? CacheState.BLANK : updState.getState();
    }

    @Override
    public String getCacheUpdatingMember() {
        // Sentinel returned when there is no state or its member UID is null or empty;
        // initCacheUpdateState and resetCacheUpdateState store the same text, so callers see one
        // marker meaning no member.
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

    private void initCacheUpdateState() {
        executeWithWriteLock(new KeyedOperation<String>("sag.mediator.pgmen.cache.state") {
            @Override
            public void run() {
                CacheUpdateState prevState = getCacheUpdateState();
                // Only an absent key is seeded; a stored state of any value is kept.
                if (prevState == null) {
                    CacheUpdateState newState = new CacheUpdateState(CacheState.BLANK,
                            "no.member.is.updating.cache");
                    // doUpdate writes directly because this block already runs inside
                    // executeWithWriteLock on the state key.
                    doUpdate("sag.mediator.pgmen.cache.state", newState);
                }
            }
        });
    }

    protected CacheUpdateState getCacheUpdateState() {
        // Null when the state key holds no element.
        return getElement("sag.mediator.pgmen.cache.state", CacheUpdateState.class);
    }

    @Override
    public boolean stateToInitIfRequired() {
        // The one-element array lets the anonymous operation hand its result back, since captured
        // locals must be effectively final.
        boolean[] rc = { false };
        executeWithWriteLock(new KeyedOperation<String>("sag.mediator.pgmen.cache.state") {
            @Override
            public void run() {
                rc[0] = stateToInit("sag.mediator.pgmen.cache.state");
            }
        });
        return rc[0];
    }

    /**
     * Moves the state to INITIALIZING, owned by localMemberUid, only from BLANK or a missing
     * state. A stored RUNNING, UPDATING or INITIALIZING state returns false and is left as it is.
     * A BLANK state becomes INITIALIZING with the local member and returns true.
     */
    private boolean stateToInit(String inKey) {
        boolean rc = false;

        // Each cache access in this class runs inside a ContextClassLoaderSetter scope, which
        // try-with-resources closes at the end of the block even if the cache call throws.
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            CacheUpdateState state = getCacheUpdateState();

            if (initIsRequired(state)) {
                CacheState newCacheState = CacheState.INITIALIZING;
                String newMember = localMemberUid;
                state = createUpdateState(newCacheState, newMember);
                getCache().put(new Element(inKey, state));

                if (LOG_RES.logger().isDebugEnabled()) {
                    Object[] params = { newCacheState, newMember };
                    LOG_RES.logger().debug("0203.0039", params);
                }

                rc = true;
            }

        }
        return rc;
    }

    @Deprecated
    @Override
    public boolean stateToInitIfRequired(final String inMemberUid) {
        boolean[] rc = { false };
        executeWithWriteLock(new KeyedOperation<String>("sag.mediator.pgmen.cache.state") {
            @Override
            public void run() {
                rc[0] = stateToInit("sag.mediator.pgmen.cache.state", inMemberUid);
            }
        });
        return rc[0];
    }

    private boolean stateToInit(String inKey, String inMemberUid) {
        boolean rc = false;

        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            CacheUpdateState state = getCacheUpdateState();

            if (initIsRequired(state)) {
                CacheState newCacheState = CacheState.INITIALIZING;
                state = createUpdateState(newCacheState, inMemberUid);
                getCache().put(new Element(inKey, state));

                if (LOG_RES.logger().isDebugEnabled()) {
                    Object[] params = { newCacheState, inMemberUid };
                    LOG_RES.logger().debug("0203.0039", params);
                }

                rc = true;
            }

        }
        return rc;
    }

    @Override
    public GenericEntryListener addListenerIfInitializing(final EntryListenerCallOut inCode) {
        GenericEntryListener[] returnListeners = { null };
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

        if (state == null || state == CacheState.INITIALIZING) {
            returnListener = addCacheListener(inCode);

            if (LOG_RES.logger().isDebugEnabled()) {
                LOG_RES.logger().debug("0203.0040", new Object[] { returnListener });
            }
        }
        return returnListener;
    }

    @Override
    public boolean stateToUpdateIfAllowed() {
        boolean[] rc = { false };
        executeWithWriteLock(new KeyedOperation<String>("sag.mediator.pgmen.cache.state") {
            @Override
            public void run() {
                rc[0] = stateToUpdate("sag.mediator.pgmen.cache.state");
            }
        });
        return rc[0];
    }

    /**
     * Claims the cache for updating by the local member, allowed only from RUNNING or a missing
     * state. BLANK, INITIALIZING or UPDATING give false and write nothing.
     */
    private boolean stateToUpdate(String inKey) {
        boolean rc = false;

        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            CacheUpdateState state = getCacheUpdateState();

            if (updateIsAllowed(state)) {
                CacheState newCacheState = CacheState.UPDATING;
                String newMember = localMemberUid;
                state = createUpdateState(newCacheState, newMember);
                getCache().put(new Element(inKey, state));

                if (LOG_RES.logger().isDebugEnabled()) {
                    Object[] params = { newCacheState, newMember };
                    LOG_RES.logger().debug("0203.0039", params);
                }

                rc = true;
            }

        }
        return rc;
    }

    @Override
    public boolean memberToCurrentIfAllowed(final String inOrigMember) {
        boolean[] rc = { false };
        executeWithWriteLock(new KeyedOperation<String>("sag.mediator.pgmen.cache.state") {
            @Override
            public void run() {
                rc[0] = memberToCurrent(inOrigMember);
            }
        });
        return rc[0];
    }

    private boolean memberToCurrent(String inOrigMember) {
        boolean rc = false;

        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            CacheUpdateState state = getCacheUpdateState();
            String stateKey = "sag.mediator.pgmen.cache.state";

            if (initMemberChangeIsAllowed(state, inOrigMember)) {
                CacheState newCacheState = CacheState.INITIALIZING;
                String newMember = localMemberUid;
                state = createUpdateState(newCacheState, newMember);
                getCache().put(new Element(stateKey, state));

                if (LOG_RES.logger().isDebugEnabled()) {
                    Object[] params = { newCacheState, newMember };
                    LOG_RES.logger().debug("0203.0039", params);
                }

                rc = true;
            }

        }
        return rc;
    }

    @Override
    public void stateToRunning() {
        // Keeps the recorded member, or the sentinel if there is none, and sets RUNNING whatever
        // the current state is.
        String updatingMember = getCacheUpdatingMember();
        CacheUpdateState newState = createUpdateState(CacheState.RUNNING, updatingMember);

        updateCache("sag.mediator.pgmen.cache.state", newState);
    }

    @Override
    public void release() {

        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            Ehcache myCache = getCache();

            if (myCache != null) {
                // Disposes the whole underlying cache; a null cache is skipped.
                myCache.dispose();
            }

        }
    }

    @Override
    public boolean isKeyForInitState(String inStr) {
        // True only for the key holding the cache state; null gives false.
        return (inStr == null) ? false : "sag.mediator.pgmen.cache.state".equals(inStr);
    }

    @Override
    public Date getLastServiceUpdateTime() {
        // Returns a copy, so a caller changing the Date does not alter the value held in the
        // cache.
        return retrieveDateCopy("sag.mediator.pgmen.last.svc.update");
    }

    @Override
    public void setLastServiceUpdateTime(Date inDate) {
        // Stores a copy, so later changes to the caller's Date do not reach the cache; a null date
        // is stored as a null value.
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

    /**
     * This method is used for the two last update times, to avoid
     * programmatically updating a value from a cached object.
     */
    private Date retrieveDateCopy(String inKey) {
        Date cachedObj = getElement(inKey, Date.class);
        return (cachedObj == null) ? null : cloneDate(cachedObj);
    }

    /**
     * This method is used to clone a Date Object.
     * 
     * @param inDate
     *            An incoming Date object.
     * @return A copy of the Date object, or null if the incoming object is null.
     */
    private Date cloneDate(Date inDate) {
        Date returnDate = null;
        if (inDate != null) {
            returnDate = new Date(inDate.getTime());
        }
        return returnDate;
    }

    @Override
    public boolean lockControllingNodeElement(String inNodeId, String inThreadId) {
        // Tries the write lock on the controlling-node key with tryLock and the argument 1L. If it
        // gets the lock, it writes inNodeId as the value. Returns false when the lock was not
        // obtained or the write failed; in the failure case updateControllingNodeElement has
        // already released the lock.
        boolean holdsLock = tryLock("sagMediatorPgmenControllingNode", 1L);
        if (holdsLock) {
            holdsLock = updateControllingNodeElement(inNodeId, inThreadId);
        }
        return holdsLock;
    }

    private boolean updateControllingNodeElement(String inNodeId, String inThreadId) {
        boolean rc = false;

        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {

            try {
                // Runs only while this thread holds the key's write lock from
                // lockControllingNodeElement.
                getCache().put(new Element("sagMediatorPgmenControllingNode", inNodeId));

                if (LOG_RES.logger().isDebugEnabled()) {
                    Object[] params = { inThreadId, inNodeId };
                    LOG_RES.logger().debug("0203.0066", params);
                }

                rc = true;
            } catch (Exception e) {
                Object[] params = { inThreadId, e.getClass().getName(), e.getLocalizedMessage() };
                LOG_RES.logger().error("0203.0082", params, e);
                rc = false;
                try {
                    // A failed put releases the lock taken by lockControllingNodeElement, so the
                    // key is not left locked; an error during that release is only logged at debug
                    // level.
                    unlockWrapper(() -> getCache().releaseWriteLockOnKey("sagMediatorPgmenControllingNode"));
                } catch (Throwable t) { //NOSONAR - intentional catch to make sure to unlock properly
                    params = new Object[] { "EhcacheClusterStatusCache", inThreadId, t.getClass().getName(),
                            t.getLocalizedMessage() };
                    LOG_RES.logger().debug("0203.0081", params);
                }
            }

        }
        return rc;
    }

    @Override
    public boolean holdsTheControllingNodeElementLock() {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            // Ehcache key write locks belong to a thread, so this is true only on the thread that
            // ran a successful lockControllingNodeElement.
            return getCache().isWriteLockedByCurrentThread("sagMediatorPgmenControllingNode");
        }
    }

    @Override
    public void releaseControllingNodeElementLock(String inThreadId) {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            unlockWrapper(() -> {
                // A thread that does not hold the lock only logs an error and does not call
                // releaseWriteLockOnKey.
                if (holdsTheControllingNodeElementLock()) {
                    getCache().releaseWriteLockOnKey("sagMediatorPgmenControllingNode");
                } else {
                    Object[] params = { inThreadId, "sagMediatorPgmenControllingNode" };
                    LOG_RES.logger().error("0203.0072", params);
                }
            });
        }
    }

    @Override
    public Date getLastRegisteredConsumerNamesUpdateTime() {
        // Unlike the service and consumer times, this date is read and stored without cloneDate.
        return getElement("sag.mediator.pgmen.last.registered.consumer.update", Date.class);
    }

    @Override
    public void setLastRegisteredConsumerNamesUpdateTime(Date inDate) {
        updateCache("sag.mediator.pgmen.last.registered.consumer.update", inDate);
    }

    private boolean initIsRequired(CacheUpdateState inState) {
        return ((inState == null) || (inState.getState() == CacheState.BLANK));
    }

    private CacheUpdateState createUpdateState(CacheState inState, String inMember) {
        return new CacheUpdateState(inState, inMember);
    }

    private boolean updateIsAllowed(CacheUpdateState inState) {
        return ((inState == null) || (inState.getState() == CacheState.RUNNING));
    }

    private boolean initMemberChangeIsAllowed(CacheUpdateState inState, String inMemberId) {
        boolean rc = false;
        if ((inState != null) && (inState.getState() == CacheState.INITIALIZING)) {
            // A null inMemberId never matches.
            rc = (inMemberId != null) && inMemberId.equals(inState.getMemberUid());
        }
        return rc;
    }

    private <T extends Serializable> T getElement(String inKey, Class<T> cls) {
        T returnObj;
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            returnObj = getElementValue(getCache().get(inKey), cls);
        }
        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = { inKey, returnObj };
            LOG_RES.logger().debug("0203.0024", params);
        }
        return returnObj;
    }

    private void updateCache(final String inKey, final Object inObject) {
        // Takes the write lock on inKey through executeWithWriteLock before writing.
        executeWithWriteLock(new KeyedOperation<Serializable>(inKey) {
            @Override
            public void run() {
                doUpdate(inKey, inObject);
            }
        });
    }

    protected void doUpdate(String inKey, Object inObject) {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            Ehcache myCache = getCache();
            Element newEl = new Element(inKey, inObject);
            if (myCache.get(inKey) == null) {
                myCache.put(newEl);
            } else {
                myCache.replace(newEl);
            }
        }

        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = { inKey, inObject };
            LOG_RES.logger().debug("0203.0025", params);
        }
    }

    @Override
    public GenericMemberListener addCacheMemberListener(MemberListenerCallOut inCode) {

        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = { inCode, getCacheName() };
            LOG_RES.logger().debug("0203.0013", params);
        }

        // The listener is returned even when no cluster is available, so a caller always gets an
        // object to pass to removeCacheMemberListener.
        EhcacheMemberListener returnListener = new EhcacheMemberListener(inCode);

        CacheCluster cluster = getCacheCluster();
        if (cluster == null) {
            Object[] params = { getCacheName() };
            LOG_RES.logger().info("0203.0070", params);
        } else {
            cluster.addTopologyListener(returnListener);
        }

        return returnListener;
    }

    @Override
    public void removeCacheMemberListener(GenericMemberListener inListener) {
        LOG_RES.logger().debug("0203.0014", new Object[] { inListener, getCacheName() });

        CacheCluster cluster = getCacheCluster();
        if (cluster == null) {
            Object[] params = { getCacheName() };
            LOG_RES.logger().info("0203.0070", params);
        } else {
            // The cast needs a listener created by addCacheMemberListener; any other
            // GenericMemberListener type throws ClassCastException.
            cluster.removeTopologyListener((EhcacheMemberListener) inListener);
        }
    }

    private CacheCluster getCacheCluster() {
        CacheCluster returnCluster = null;

        try {
            // When Terracotta clustering is unavailable, the non-clustered scheme is used instead;
            // callers still handle a null cluster.
            returnCluster = getCacheManager().getCluster(ClusterScheme.TERRACOTTA);
        } catch (ClusterSchemeNotAvailableException csnae) { //NOSONAR - intentional to deal with no terracotta case
            Object[] params = { "EhcacheClusterStateCache", csnae.getClass().getName() };
            LOG_RES.logger().info("0203.0071", params);

            returnCluster = getCacheManager().getCluster(ClusterScheme.NONE);
        }

        return returnCluster;
    }

    private static boolean neitherNullNorEmpty(String inString) {
        return CollectionUtils.neitherNullNorEmpty(inString);
    }

    @Deprecated
    @Override
    public void resetCacheUpdateState() {
        // Forces the state back to BLANK with the sentinel member, whatever it was before, so a
        // later stateToInitIfRequired can succeed again.
        CacheUpdateState newState = new CacheUpdateState(CacheState.BLANK,
                "no.member.is.updating.cache");
        updateCache("sag.mediator.pgmen.cache.state", newState);
    }
}
