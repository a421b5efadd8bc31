package com.zallador.pg.pgmen.cache;

import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.CollectionUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Task, which tries to acquire the controlling node lock, the shared
 * {@link ClusterStatusCache#CONTROLLING_NODE_KEY} element, and, if successful,
 * keeps running in a loop until asked to shutdown. On leaving the loop the
 * lock gets released again.
 */
class ControllingNodeLocker implements Callable<Boolean> {

    protected static final GatewayLoggingResources LOG_RES =
        new GatewayLoggingResources(ControllingNodeLocker.class, ILoggerProvider.LoggingFacility.MEN_CACHE);

    protected final ClassLoader CLASS_LOADER = ControllingNodeLocker.LOG_RES.loader();

    protected String getBundleName() {
        return LOG_RES.bundleName();
    }

    // work vars:
    /** loop sleep time [ms] */
    long napMs;
    /**
     * Set by shutdown() from another thread and polled by the loop, so it must stay volatile.
     */
    volatile boolean shuttingDown;
    volatile boolean holdsLock;

    // identification vars:
    CountDownLatch loopLatch;
    /**
     * The constructor clears both ids to null through resetLatch; getThreadId and
     * getLocalMemberUid fill them on first use.
     */
    String myThreadId = "unknown";
    String myNodeId = "unknown";
    private String localMemberUid;

    ControllingNodeLocker(CountDownLatch inLatch, long inNapMs, String localMemberUid) {
        this.localMemberUid = localMemberUid;
        resetLatch(inLatch, inNapMs);
    }

    /**
     * Prepares this locker for another call(): it counts down the old latch and clears the
     * shutdown flag, the lock flag and the cached ids.
     */
    public final void resetLatch(CountDownLatch inLatch, long inNapMs) {
        resetLatch(inLatch);
        napMs = inNapMs;
        shuttingDown = false;
        holdsLock = false;
        // Cleared so the id is taken from the pool thread that runs the next call(), which may
        // differ from the last one.
        myThreadId = null;
        myNodeId = null;
    }

    private void resetLatch(CountDownLatch inLatch) {
        if(loopLatch != null) {
            loopLatch.countDown();
        }
        loopLatch = inLatch;
    }

    String lockingThreadId() { return myThreadId; }

    public void shutdown() { shuttingDown = true; }

    public boolean holdsLock() { return holdsLock; }

    /*********************************************************************
     * == Callable
     */
    @Override
    public Boolean call() {
        // Taken on the running thread. Release must pass this same id, because the element is
        // removed only for the id that locked it.
        String threadId = getThreadId();
        ClusterStatusCache myCache = null;
        try {
            // Try to get the lock, decrement the loop latch if succeeded or not:
            String nodeId = getLocalMemberUid();
            myCache = CacheManager.instance().getClusterStatusCache();
            holdsLock = myCache.lockControllingNodeElement(nodeId, threadId);
        }
        catch (Throwable t) {
            Object[] params = { threadId, t.getClass().getName(), t.getLocalizedMessage() };
            LOG_RES.logger().error("0203.0065", params);
            holdsLock = false;
        }
        finally {
            // we've done with the given latch anyway:
            loopLatch.countDown();
        }
        // Only the holder loops. A locker that lost the race returns false at once.
        if (holdsLock) {
            try {
                loopAndCheck(myCache);
                releaseControllingNodeLock(myCache);
            }
            catch(Throwable t) {
                Object[] params = { threadId, t.toString() };
                LOG_RES.logger().error("0203.0075", params, t);
                // we have to be sure, that the lock gets released here like above:
                releaseControllingNodeLock(myCache);
            }
            // Reset after release so readers stop seeing this node as controlling.
            holdsLock = false;
        }
        // Always false here, because the lock was either never taken or has already been released.
        return holdsLock;
    }
    /*********************************************************************
     * == Privates and part of work methods
     */
    private void releaseControllingNodeLock(ClusterStatusCache inCache) {
        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = { getThreadId() };
            LOG_RES.logger().debug("0203.0068", params);
        }
        try {
            // Uses the cached thread id, matching the one passed when the lock was taken.
            inCache.releaseControllingNodeElementLock(getThreadId());
        }
        catch (Throwable t) {
            Object[] params = { "ControllingNodeLocker", getThreadId(), t.getClass().getName(), t.getLocalizedMessage() };
            // A failed release is only logged; call() still clears holdsLock afterwards.
            LOG_RES.logger().info("0203.0081", params);
        }
    }

    private String getThreadId() {
        if(CollectionUtils.eitherNullOrEmpty(myThreadId)) {
            long myLongThreadId = Thread.currentThread().getId();
            myThreadId = String.valueOf(myLongThreadId);
        }
        return myThreadId;
    }

    private String getLocalMemberUid() {
        if (CollectionUtils.eitherNullOrEmpty(myNodeId)) {
            myNodeId = localMemberUid;
        }
        return myNodeId;
    }

    /**
     * The loop ends on shutdown or interrupt, or when the check reports the lock lost.
     * call() ignores the returned value.
     */
    private boolean loopAndCheck(ClusterStatusCache inCache) {
       boolean rc = false;
       while(!shuttingDown) {
           nap(napMs);
           // Skips the check when shutdown arrived during the nap.
           if(!shuttingDown) {
               rc = inCache.holdsTheControllingNodeElementLock();
               holdsLock = rc;
               if (!rc) {
                   break;
               }
           }
       }
       return rc;
    }

    void nap(long inMillis) {
        try {
            Thread.sleep(inMillis);
        }
        catch (InterruptedException ie) {
            Object[] params = { "ControllingNodeLocker", myThreadId };
            LOG_RES.logger().info("0203.0064", params);
            // An interrupt counts as a request to shut down.
            shuttingDown = true;
        }
    }

}
