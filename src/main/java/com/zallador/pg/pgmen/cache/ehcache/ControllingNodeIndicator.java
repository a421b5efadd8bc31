package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.logging.PGLoggingResources;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ControllingNodeIndicator {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EhcacheCacheFactory.class, PGLoggingResources.LoggingFacility.MEN_CACHE);
	/**
	 * Fifty pool threads. Each call that finds no running locker submits the single shared locker
	 * again.
	 */
	private ExecutorService exec = Executors.newFixedThreadPool(50);
	private long napMs = 1000;
	private ControllingNodeLocker locker;
	private Future<Boolean> lockerTask;

	/**
	 * Determines if this node is the cluster's controlling node.
	 * <p>
	 * If a locker thread is running, its current lock state is returned; otherwise
	 * a new locker thread is started and the caller waits until it has tried to
	 * obtain the controlling node lock.
	 * @return true  If this node is the controlling node
	 */
	public synchronized boolean isControllingNodeInCluster() {
		boolean rc = false;
		// The locker counts as running only while its task is neither done nor cancelled and the
		// locker exists. Otherwise a new lock attempt starts and this call blocks until that
		// attempt ends.
		if (isAlive(lockerTask, locker)) {
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = {locker.lockingThreadId()};
				LOG_RES.logger().debug("0203.0077", params); 	
			}
			rc = locker.holdsLock();
			
		} else { // no current locking thread, start one
			if (LOG_RES.logger().isDebugEnabled()) {
				Object[] params = {Thread.currentThread().getId()};
				LOG_RES.logger().debug("0203.0078", params);
			}
			rc = refreshLockerThread();
		}
		return rc;
	}
	

	public void shutdown() {
		if (isAlive(lockerTask, locker)) {
			locker.shutdown(); // tell thread to stop
			// wait here for locker to shutdown or not
			try {
				lockerTask.get();
			} catch (InterruptedException ie) {
				Object[] params = {"ControllingNodeIndicator", Thread.currentThread().getId()};
				LOG_RES.logger().info("0203.0064", params);
			} catch (ExecutionException ee) {
				Object[] params = {"ControllingNodeIndicator", Thread.currentThread().getId(), ee.getLocalizedMessage()};
				LOG_RES.logger().error("0203.0103", params, ee);
			}
		}
		// Clearing both references makes isAlive false, so passiveHoldingCheck reports false from
		// here on.
		lockerTask = null;
		locker = null;
		if (exec != null)
			exec.shutdown();
	}
	
	
	/**
	 * Checks without starting a locker thread whether the locker holds the lock.
	 * @return true if the locker holds the lock, false if not
	 */
	boolean passiveHoldingCheck() {
		return (isAlive(lockerTask, locker) && locker.holdsLock());
	}

	
	/**
	 * The locker's lock state is read only when both the task and the locker are present.
	 */
	private static boolean isAlive(Future<Boolean> inTask, ControllingNodeLocker inLocker) {
		return isAlive(inTask) && (inLocker != null);
	}
	
	private static boolean isAlive(Future<Boolean> inTask) {
		return ((inTask != null) && !(inTask.isDone() || inTask.isCancelled()));
	}
	
	/**
	 * Starts a locker thread and waits until it has tried to obtain the lock.
	 * @return boolean true  if the caller obtained the controlling node lock, false otherwise.
	 */
	private boolean refreshLockerThread() {
		CountDownLatch latch = new CountDownLatch(1);
		// A reused locker has its state reset, and its previous latch counted down, before the new
		// latch is plugged in.
		refreshLocker(latch, napMs); // plug in our latch
		lockerTask = exec.submit(locker);
		try {
			// The locker counts this latch down in a finally block after its first attempt,
			// whether or not it succeeds. If this thread is interrupted, the wait ends early and
			// holdsLock may still be false.
			latch.await();
		} catch (InterruptedException ie) { 
			LOG_RES.logger().info("0203.0069"); 
			Thread.currentThread().interrupt();
		}
		return locker.holdsLock();
	}
	
	
	private void refreshLocker(CountDownLatch inLatch, long inNapMs) {
		if (locker == null) {
			locker = new ControllingNodeLocker(inLatch, inNapMs);
		} else { 
			locker.resetLatch(inLatch, inNapMs);
		}		
	}
}
