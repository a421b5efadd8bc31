package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A thin wrapper that creates and manages a {@link java.util.concurrent.Callable} class that
 * relies on a thread locking the cluster element that contains the <code>controllingNodeLock</code>
 * through every running application cycle.  This class allows a "pause-less" check on
 * whether the local node is holding the <code>controllingNodeLock</code> by the method
 * <code>isControllingNodeInCluster</code>.
 * 
 * <p>Upon every call to <code>isControllingNodeInCluster</code>, the wrapper queries whether
 * the locking thread is alive.  If it is alive, the method will use that thread
 * which up until that point should have been continually holding the lock, and will 
 * return its lock indication.  If the thread is not alive, a new locking attempt is
 * started and the method waits for its first result.</p>
 * 
 */
public class ControllingNodeIndicator {
    /** Logging utility for this class. */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EhcacheCacheFactory.class,
                                                                               ILoggerProvider.LoggingFacility.MEN_CACHE);
    /** Threading resource */
    private ExecutorService exec;
    /** Milliseconds for how long to wait before retry */
    private long napMs;
    /** The task that holds the controlling node lock within the cache */
    private ControllingNodeLocker locker;
    /** Set to the result of submitting the locker */
    private Future<Boolean> lockerTask;

    /**
     * Constructs an instance of this wrapper.  At the time of construction only
     * the parent JVM instance is available for interrogation as to its controlling node
     * identity.  Additionally, at time of this construction we don't know anything about
     * how hard or long we ought to work to obtain the lock, so the class has all the default
     * values built into it for these parameters.
     */
    public ControllingNodeIndicator() {
        // A fixed pool of 50 threads. A new locker task is submitted only when the previous one is
        // no longer alive. The pool is shut down only in shutdown().
        exec = Executors.newFixedThreadPool(50);
        // One second between the locker's re-checks of the lock. This also bounds how long
        // shutdown() waits for the loop to notice the flag.
        napMs = 1000L;
    }
    
    /**
     * Ask if our parent node is, and is likely to remain, the controlling node in 
     * its cluster.
     * 
     * <p>The returned <code>true</code> value would indicate that it is safe to assume
     * that some basic things may be done that require the controlling node role.</p>
     * 
     * @return  <code>true</code> follows only in the case where the lock is held by the
     *          controlling node holding thread.  A <code>false</code> return with otherwise
     *          happy cluster configuration implies that the controlling node lock could not
     *          be acquired by the local node, and any dependent processing request may
     *          need a pause before trying again.
     */
    public synchronized boolean isControllingNodeInCluster() {
        boolean rc = false;
        
        // While the task is still running, the cached indication is returned without blocking.
        // Otherwise a new attempt starts, and the caller blocks until that attempt's first result.
        if (isAlive(lockerTask, locker)) {
            rc = locker.holdsLock();
        } else {
            rc = refreshLockerThread();
        }
        return rc;
    }
    
    /**
     * Shutdown and release the resources held by this indicator.  It is a good
     * idea to call this method whenever your client class no longer expects
     * to need the controlling node indicator.
     */
    public void shutdown() {
        if (isAlive(lockerTask, locker)) {
            // Sets only the flag. The locker's loop sees it after at most one nap, then releases
            // the element lock.
            locker.shutdown();
            try {
                // Waits for call() to finish, so the lock is released before the executor is shut
                // down below.
                lockerTask.get();
            } catch (InterruptedException ie) {
                Object[] params = {"ControllingNodeIndicator", Thread.currentThread().getId()};
                // An interrupt while waiting is logged but not rethrown, and shutdown carries on.
                LOG_RES.logger().info("0203.0064", params);
            } catch (ExecutionException ee) {
                Object[] params = {"ControllingNodeIndicator", Thread.currentThread().getId(), ee.getLocalizedMessage()};
                LOG_RES.logger().error("0203.0103", params, ee);
            }
        }
        // Cleared whether or not the task was alive. passiveHoldingCheck() then reports false, and
        // a later refresh builds a fresh locker.
        lockerTask = null;
        locker = null;
        
        if (exec != null) {
            exec.shutdown();
        }
    }
    
    /**
     * Makes a passive check of whether the lock is held by this indicator's locker,
     * without starting a new locking attempt.
     * 
     * @return  <code>true</code> follows only in the case where the locking task is
     *          alive and its locker holds the lock, <code>false</code> in all other cases.
     */
    boolean passiveHoldingCheck() {
        // Unlike isControllingNodeInCluster(), this never submits a new locking attempt and never
        // blocks.
        return isAlive(lockerTask, locker) && locker.holdsLock();
    }
    
    
    // Static helper methods follow. 
    // 
    /** Is the given locker and task combination in a "living" state? */
    private static boolean isAlive(Future<Boolean> inTask, ControllingNodeLocker inLocker) {
        return (isAlive(inTask) && (inLocker != null));
    }

    /** Is the given task in a "living" state? */
    private static boolean isAlive(Future<Boolean> inTask) {
        // A null, completed or cancelled task counts as dead, and a dead task triggers a new
        // locking attempt.
        return (    (inTask != null) 
                && (!inTask.isDone()) 
                && (!inTask.isCancelled()));
    }

    /**
     * Attempt a refresh or renewal of the locking thread.
     * 
     * @return  <code>true</code> if the refreshed locker thread succeeds in acquiring
     *          the lock, and <code>false</code> if it does not.
     */
    private boolean refreshLockerThread() {
        // Count of one. The locker counts it down in call()'s finally block once its first attempt
        // has completed, whether it succeeded or threw.
        CountDownLatch latch = new CountDownLatch(1);
        //FIXME Here we are going unlimited with a single latch for now.  Better maybe
        // to split the wait into smaller segments and break out with answers as soon as
        // locking succeeds or fails.
        //
        refreshLocker(latch, napMs);
        // The latch is handed to the locker before submission, so call() always counts down the
        // latch this thread waits on.
        lockerTask = exec.submit(locker);
        // Now wait for the task's first locking attempt to complete.
        try {
            // No timeout: this blocks for as long as the first cache locking call takes.
            latch.await();
        } catch (InterruptedException ie) {
            // Log, restore the interrupt status and continue.
            LOG_RES.logger().info("0203.0069");
            Thread.currentThread().interrupt();
        }
        // The await gives a happens-before edge with the locker's countDown, so the value written
        // before it is visible here. After an interrupt this may still be the false set by the
        // reset.
        return locker.holdsLock();
    }
    
    /**
     * Initialize or reinitialize the underlying cache locker with the
     * provided operating values.
     * 
     * @param inLatch   The cache locker will count down once its first
     *                  locking attempt has completed.
     * @param inNapMs   Milliseconds to wait between lock checks.
     */
    private void refreshLocker(CountDownLatch inLatch, long inNapMs) {
        // The locker instance is reused across refreshes. resetLatch() clears its flags and
        // thread/node IDs for the next run.
        if (locker == null) {
            locker = new ControllingNodeLocker(inLatch, inNapMs);
        } else {
            locker.resetLatch(inLatch, inNapMs);
        }        
    }

}
