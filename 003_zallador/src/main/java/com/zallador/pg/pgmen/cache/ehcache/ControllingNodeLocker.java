package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.utils.CollectionUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import net.sf.ehcache.constructs.nonstop.NonStopCacheException;

/**
 *  @brief A thread that attempts to acquire the controlling
 *         node cache element lock, and which upon the acquiring of that lock
 *         maintains said lock until it is told to shut down.
 *         
 * Simply locking the element will not be enough, because over time the
 * cache will remove the non-retrieved or non-modified element as it is 
 * subject to TTI eviction.
 * 
 * This class is designed to be used as a single thread holding the lock.
 *
 */
class ControllingNodeLocker implements Callable<Boolean>  {
        
    /** Logging utility for this class. */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EhcacheCacheFactory.class,
                                                                               ILoggerProvider.LoggingFacility.MEN_CACHE);
    /**
     * Class loader passed with the message bundle name when building a PgMenException.
     */
    protected final ClassLoader CLASS_LOADER = ControllingNodeLocker.LOG_RES.loader();
    /** For convenience in debugging we can easily tell which thread we are using. */
    String myThreadId;
    /** The ID of the node in the cluster. */
    String myNodeId;
    /** Milliseconds to wait between checks of the lock */
    long napMs;
    /** Flag to tell this class no longer to keep trying for/holding the lock */
    volatile boolean shuttingDown;
    /** Whether this locker currently holds the controlling node lock. */
    boolean holdsLock;
    /** Latch counted down once the first locking attempt has completed. */
    CountDownLatch loopLatch;
    
    /**
     * Constructs a new instance of this locking thread.
     * 
     * @param inLatch
     * @param inNapMs
     */
    ControllingNodeLocker(CountDownLatch inLatch, long inNapMs) {
        myThreadId = "unknown";
        myNodeId = "unknown";
        // This overwrites both IDs with null. They are resolved lazily on the first call().
        resetLatch(inLatch, inNapMs);
    }
    
    /**
     * Reset this locker so that it can be re-run.
     * 
     * @param inLatch   A count down latch which will be counted down once
     *                  this locker's first locking attempt has completed.
     * @param inNapMs   Milliseconds to wait between lock checks
     */
    public final void resetLatch(CountDownLatch inLatch, long inNapMs) {
        // Any thread still waiting on the previous latch is released before the new latch replaces
        // it.
        resetLatch(inLatch);
        napMs = inNapMs;
        // Must be cleared, or a re-submitted locker would skip its hold loop at once.
        shuttingDown = false;
        holdsLock = false;
        // The pool may run the next call() on a different thread, so the lock owner ID is
        // recomputed there.
        myThreadId = null; // Will be set upon first call.
        myNodeId = null;
    }
    
    protected String getBundleName() {
        return LOG_RES.bundleName();
    }
    
    /**
     * Releases any previous latch by counting it down, then keeps the
     * given latch for signalling the next locking attempt.
     * 
     * @param inLatch
     */
    private void resetLatch(CountDownLatch inLatch) {
        if (loopLatch != null) {
            // Counting down an already released latch has no effect, so this is harmless after a
            // completed first attempt.
            loopLatch.countDown();
        }
        loopLatch = inLatch;
    }
    
    /**
     * Returns the ID of the thread that is currently attempting
     * and/or holding the cache element lock.
     * 
     * @return
     */
    String lockingThreadId() {
        return myThreadId;
    }
    
    /**
     * Tells this locker's Callable that it should not continue
     * waiting to acquire or retain the lock.
     */
    public void shutdown() {
        // volatile, so the loop on the pool thread sees the change. The loop exits within about
        // one nap.
        shuttingDown = true;
    }
        
    /**
     * Returns <code>true</code> only if this locker is with a likelihood
     * holding the designated cache element lock.
     * 
     * @return  The current lock indication of this locker.
     */
    public boolean holdsLock() {
        return holdsLock;
    }
    
    @Override
    public Boolean call() {
        // Double check that our JVM is running with the Controlling
        // Cache Config in place.
        String threadId = getThreadId();
        EhcacheClusterStatusCache myCache = null;
        try {
            String nodeId = getLocalMemberUid();
            myCache = getCache();
            holdsLock = myCache.lockControllingNodeElement(nodeId, threadId);
        } catch (Throwable t) {
            Object[] params = {threadId, t.getClass().getName(), t.getLocalizedMessage()};
            LOG_RES.logger().error("0203.0065", params);
            holdsLock = false;
        } finally {
            // Tell a waiting thread whether our attempt to lock
            // was successful or not.
            loopLatch.countDown();
        }
        
        // Without the lock, call() ends here. The finished task makes the next
        // isControllingNodeInCluster() start a fresh attempt.
        if (holdsLock) {
            // Keep it until shutdown is requested.  We already
            // own it, we don't need to wait for the condition.  This method catches 
            // only unexpected or NonStop conditions, in which case we need to release
            // the lock resource.
            boolean stillHolding = true;
            try {
                stillHolding = loopAndCheck(myCache);
                // Release is attempted after every normal exit of the loop, whatever the last
                // re-check returned.
                releaseControllingNodeLock(myCache);
            } catch (NonStopCacheException nsce) {
                Object[] params = {threadId, nsce.toString()};
                LOG_RES.logger().error("0203.0075", params, nsce);
            } catch (Throwable t) {
                Object[] params = {threadId, t.toString()};
                LOG_RES.logger().error("0203.0075", params, t);
                if (stillHolding) {
                    releaseControllingNodeLock(myCache);
                }
            }
            // Every path reaches the return with holdsLock false, so the Future's value is always
            // false. Callers read holdsLock() instead.
            holdsLock = false;
        }
        return holdsLock;
    }
    
    
    // Private methods follow.
    // 
    /**
     * Releases the element lock.
     * 
     * @param inCache   A reference to the cache that contains the controlling node
     *                  lock element.
     */
    private void releaseControllingNodeLock(EhcacheClusterStatusCache inCache) {
        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = {getThreadId()};
            LOG_RES.logger().debug("0203.0068", params);
        }
        try {
            // Uses the same cached thread ID that was passed when locking the element.
            inCache.releaseControllingNodeElementLock(getThreadId());
        } catch (Throwable t) {
            Object[] params = {"ControllingNodeLocker", getThreadId(), 
                               t.getClass().getName(), t.getLocalizedMessage()};
            // A failed release is logged at info and swallowed, so call() still completes.
            LOG_RES.logger().info("0203.0081", params);
        }
    }
    
    /**
     * Very lightweight function simply to get the thread ID, so that it
     * can be used by the running thread in locking and logging.
     * 
     * @return
     */
    private String getThreadId() {
        // Null or empty means not yet resolved for this run. resetLatch() nulls it so each run
        // uses its own pool thread.
        if (CollectionUtils.eitherNullOrEmpty(myThreadId)) {
            long myLongThreadId = Thread.currentThread().getId();
            myThreadId = String.valueOf(myLongThreadId);
        }
        return myThreadId;
    }
    
    /**
     * Very lightweight function simply to get this node's member UID, so that it
     * can be used by the running thread in locking.
     * 
     * @return  A String identifying this node in the cluster.
     */
    private String getLocalMemberUid() {
        if (CollectionUtils.eitherNullOrEmpty(myNodeId)) {
            // Fetched once per run and reused for the lock owner identity.
            myNodeId = CacheManager.inst().getLocalMemberUid();
        }
        return myNodeId;
    }
    
    /**
     * Performs a wait loop for "shuttingDown" to be set.
     * 
     * @return The value of the controlling node lock element lock
     *         check.
     */
    private boolean loopAndCheck(EhcacheClusterStatusCache inCache) {
        boolean rc = false;
        // Shutdown or a false re-check result ends the loop.
        while (!shuttingDown) {
            nap(napMs);
            // Skips the cache check when shutdown arrived during the nap. rc therefore stays false
            // if shutdown came before the first check.
            if (!shuttingDown) {
                rc = inCache.holdsTheControllingNodeElementLock();
                if (!rc) {
                    holdsLock = false;
                    break;
                }
            }
        }
        return rc;
    }
    
    /**
     * Quick method to get and cast the cache.
     * 
     * @return
     * @throws PgMenException
     */
    private EhcacheClusterStatusCache getCache() throws PgMenException {        
        EhcacheClusterStatusCache returnCache = null;
        ClusterStatusCache origCache = CacheManager.inst().getClusterStatusCache();
        if (origCache instanceof EhcacheClusterStatusCache) {
            returnCache = (EhcacheClusterStatusCache)origCache;
        } else {
            Object[] params = {myThreadId, origCache.getClass().getName()};
            LOG_RES.logger().error("0203.0062", params);
            throw new PgMenException("0203.0062", params, getBundleName(), CLASS_LOADER);
        }
        return returnCache;
    }
    
    void nap(long inMillis) {
        try {
            // An interrupt is treated as a shutdown request, which leads call() to release the
            // lock.
            Thread.sleep(inMillis);
        } catch (InterruptedException ie) {
            Object[] params = {"ControllingNodeLocker", myThreadId};
            LOG_RES.logger().info("0203.0064", params);
            shuttingDown = true;
        }
    }
   

}
