package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.util.CollectionUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import net.sf.ehcache.constructs.nonstop.NonStopCacheException;

/**
 * Tries once to lock the controlling node element and then signals the latch. While it holds the
 * lock, it rechecks it every napMs until shutdown or until it finds the lock lost, then releases it.
 */
class ControllingNodeLocker implements Callable<Boolean> {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EhcacheCacheFactory.class, PGLoggingResources.LoggingFacility.MEN_CACHE);
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	long napMs;
	/**
	 * Volatile because shutdown() runs on another thread while call() loops on this flag.
	 */
	volatile boolean shuttingDown;
	volatile boolean holdsLock;
	CountDownLatch loopLatch;
	String myThreadId = "unknown";
	String myNodeId = "unknown";
	
	/**
	 * 
	 * @param inLatch      CountDownLatch      latch is shared with the ControllingNodeIndicator waiting for the first lock attempt
	 * @param inNapMs      long                The elapsed time between checks of the controlling node lock.
	 */
	ControllingNodeLocker(CountDownLatch inLatch, long inNapMs) { 
		resetLatch(inLatch, inNapMs); 
	}

	
	void resetLatch(CountDownLatch inLatch, long inNapMs) { 
		resetLatch(inLatch); 
		napMs = inNapMs;
		shuttingDown = false;
		holdsLock = false; 
		// Nulled so the next call() reads the thread id and node uid again. A reused locker may
		// run on a different pool thread.
		myThreadId = null;
		myNodeId = null;
	}
	
	private void resetLatch(CountDownLatch inLatch) {
		if (loopLatch != null) {
			loopLatch.countDown();  // release anyone still waiting on the previous latch
		}
		loopLatch = inLatch;
	}
	
	String lockingThreadId() { 
		return myThreadId; 
	}
	
	public void shutdown() {
		shuttingDown = true;
	}
	
	
	public boolean holdsLock() { 
		return holdsLock; 
	}
	
	@Override
	public Boolean call() {
		final String threadId = getThreadId();
		if ( LOG_RES.logger().isDebugEnabled()) {
			Object [] params = {threadId};
			LOG_RES.logger().debug("0203.0059", params);
		}
		EhcacheClusterStatusCache myCache = null;
		try {
			final String nodeId = getLocalMemberUid();
			myCache = getCache();
			// The lock stays held after this block and is released only once loopAndCheck returns.
			holdsLock = myCache.lockControllingNodeElement(nodeId, threadId); // not to be freed yet
		} catch (Throwable t) {
			Object [] params = {threadId, t.getClass().getName(), t.getLocalizedMessage()};
			LOG_RES.logger().error("0203.0065", params);
			holdsLock = false;
		} finally {
			// Counted down in finally so the waiting indicator is freed even when getting the node
			// uid or the cache throws. holdsLock is already set on both paths by this point.
			loopLatch.countDown();
		}

		if (holdsLock) {
			boolean stillHolding = true;
			try {
				// Returns after shuttingDown is set, either by shutdown() or by an
				// interrupted nap, or once the lock is found lost.
				stillHolding = loopAndCheck(myCache);   // check cluster lock, nap and repeat until shutdown
				releaseControllingNodeLock(myCache);  // shutting down    
			} catch (NonStopCacheException nsce) {
				Object [] params = {threadId, nsce.toString()};
				LOG_RES.logger().error("0203.0075", params, nsce);
				releaseControllingNodeLock(myCache);
			} catch (Throwable t) {
				Object [] params = {threadId, t.toString()}; 
				LOG_RES.logger().error("0203.0075", params, t);
				if (stillHolding) { // free the lock and move on
					releaseControllingNodeLock(myCache);
				}
			} 
			// Set on every path, so call() always returns false and holdsLock() reads false once
			// the thread ends.
			holdsLock = false;                    // no longer active as a Locker
		}
		return holdsLock;
	}

	private void releaseControllingNodeLock(EhcacheClusterStatusCache inCache) {
		if ( LOG_RES.logger().isDebugEnabled()) {
			Object [] params = {getThreadId()};
			LOG_RES.logger().debug("0203.0068", params);
		}
		try {
			inCache.releaseControllingNodeElementLock(getThreadId());
		} catch (Throwable t) {
			Object [] params = {"ControllingNodeLocker", getThreadId(), t.getClass().getName(), t.getLocalizedMessage() };
			LOG_RES.logger().info("0203.0081", params);
		}
	}
	
	private String getThreadId() {
		// Cached for the run, so the lock and the release both pass the same thread id.
		if (CollectionUtils.eitherNullOrEmpty(myThreadId)) {
			long myLongThreadId = Thread.currentThread().getId();
			myThreadId = String.valueOf(myLongThreadId);
		}
		return myThreadId;
	}
	
	private String getLocalMemberUid() {
		if (CollectionUtils.eitherNullOrEmpty(myNodeId)) {
			myNodeId = CacheManager.inst().getLocalMemberUid();
		}
		return myNodeId;
	}
	
	/**
	 * The Cluster locking thread checks to see if his thread is still the controlling node.
	 * @return boolean   the state of the cluster lock
	 */
	private boolean loopAndCheck(EhcacheClusterStatusCache inCache) {
		boolean rc = false;
		while (!shuttingDown) {
			nap(napMs);
			// Checked again after the nap so no cluster check is made once shutdown was requested
			// during the sleep.
			if (!shuttingDown) {
				// The result updates holdsLock; the loop ends on shutdown, or when this reports the
				// lock lost.
				rc = inCache.holdsTheControllingNodeElementLock();
				holdsLock = rc;
				if ( LOG_RES.logger().isTraceEnabled()) {
					Object [] params = {myThreadId, rc};
					LOG_RES.logger().trace("0203.0067", params);
				}
				if (!rc) {
					break;
				}
			}
		}
		return rc;
	}

	
	private EhcacheClusterStatusCache getCache() throws PgMenException {
		EhcacheClusterStatusCache returnCache = null;
		ClusterStatusCache origCache = CacheManager.inst().getClusterStatusCache();
		if (origCache instanceof EhcacheClusterStatusCache) {
			returnCache = (EhcacheClusterStatusCache)origCache;			
		} else {
			// Any other ClusterStatusCache type ends the attempt with a PgMenException. call()
			// logs it and treats the lock as not held.
			Object [] params = {myThreadId, origCache.getClass().getName()}; 
			LOG_RES.logger().error("0203.0062", params);
			throw new PgMenException("0203.0062", params, BUNDLE_NAME, CLASS_LOADER);
		}
		return returnCache;
	}
	
	void nap(long inMillis) {
		try {
			Thread.sleep(inMillis);
		} catch (InterruptedException ie) {
			Object[] params = {"ControllingNodeLocker", myThreadId};
			LOG_RES.logger().info("0203.0064", params);
			// Thread.sleep clears the interrupt status and it is not restored here; the flag alone
			// ends the loop.
			shuttingDown = true;  // prepare for the call-end method shutdown releaseControllingNodeLock
		}
	}

}
