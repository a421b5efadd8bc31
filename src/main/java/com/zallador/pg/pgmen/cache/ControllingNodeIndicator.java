/*
 * Answers whether this node holds the cluster-wide controlling node lock by running a
 * ControllingNodeLocker task on a thread pool. When no live locker task exists, a new or reset
 * locker is submitted, and the caller blocks on a one-count latch until the locker has tried to
 * take the lock; it then reads the locker's holdsLock flag. While the task stays alive, later
 * queries just read that flag. shutdown asks the locker to stop, waits for its task, and shuts the
 * pool down.
 */
package com.zallador.pg.pgmen.cache;

import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ControllingNodeIndicator {
    protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(ControllingNodeIndicator.class,
        ILoggerProvider.LoggingFacility.MEN_CACHE);

    private ExecutorService exec = Executors.newFixedThreadPool(50);
    /**
     * Pause between the locker's lock re-checks, set to 1000 ms by the constructor.
     */
    private long napMs;
    private ControllingNodeLocker locker;
    private Future<Boolean> lockerTask;

    private CacheFactory cacheFactory;

    public ControllingNodeIndicator(CacheFactory cacheFactory) {
        super();
        this.cacheFactory = cacheFactory;
        this.napMs = 1_000L; // default loop pause
    }

    /**
     * Synchronized, so two concurrent callers cannot both find no live task and each submit a
     * locker.
     */
    public synchronized boolean isControllingNodeInCluster() {
        boolean rc = false;
        if(isAlive(lockerTask, locker)) {
            rc = locker.holdsLock();
        }
        else {
            // No live task, so restart the locker and report the result of its first acquisition
            // attempt.
            rc = refreshLockerThread();
        }
        return rc;
    }

    public void shutdown() {
        if(isAlive(lockerTask, locker)) {
            locker.shutdown();
            try {
                /**
                 * If the given thread is already dead, this returns immediately.
                 * If the thread is currently waiting for the lock on the cache,
                 * it will return immediately after the thread releases that lock.
                 * In most cases, we expect that the given thread is getting
                 * immediate attention from its {@link ControllingNodeLocker#shutdown()}.
                 */
                lockerTask.get();
            }
            catch (InterruptedException ie) {
                Object[] params = { "ControllingNodeIndicator", Thread.currentThread().getId() };
                LOG_RES.logger().info("0203.0064", params);
            }
            catch (ExecutionException ee) {
                Object[] params = { "ControllingNodeIndicator", Thread.currentThread().getId(), ee.getLocalizedMessage() };
                LOG_RES.logger().error("0203.0103", params, ee);
            }
        }
        // With both references cleared, isAlive reports false from now on.
        lockerTask = null;
        locker = null;
        if(exec != null) {
            exec.shutdown();
        }
    }

    /**
     * Unlike isControllingNodeInCluster, this never restarts the locker; it gives false when no
     * task is alive.
     */
    boolean passiveHoldingCheck() {
        return isAlive(lockerTask, locker) && locker.holdsLock();
    }

    // =======================================
    // == Private section.
    // =======================================
    private static boolean isAlive(Future<Boolean> inTask, ControllingNodeLocker inLocker) {
        return isAlive(inTask) && inLocker != null;
    }

    private static boolean isAlive(Future<Boolean> inTask) {
        // A task is alive only until it completes or is cancelled; it completes when the locker's
        // call returns, for example after losing the lock.
        return inTask != null && !inTask.isDone() && !inTask.isCancelled();
    }

    private boolean refreshLockerThread() {
        // Count of one: the locker counts it down in a finally block after its acquisition
        // attempt, whether that attempt succeeded or threw.
        CountDownLatch latch = new CountDownLatch(1);
        refreshLocker(latch, napMs);
        lockerTask = exec.submit(locker);
        try {
            // wait until the locker has tried to acquire the lock
            latch.await();
        }
        catch(InterruptedException ie) {
            LOG_RES.logger().info("0203.0069");
            // Restores the interrupt flag; the flag read below may then come from an attempt that
            // has not finished yet.
            Thread.currentThread().interrupt();
        }
        return locker.holdsLock();
    }

    /**
     * Reuses an existing locker by resetting its flags; its resetLatch counts down the previous
     * latch first, so any waiter on that latch is released.
     */
    private void refreshLocker(CountDownLatch inLatch, long inNapMs) {
        if(locker == null) {
            locker = new ControllingNodeLocker(inLatch, inNapMs, cacheFactory.getLocalMemberUid());
        }
        else {
            locker.resetLatch(inLatch, inNapMs);
        }
    }

}
