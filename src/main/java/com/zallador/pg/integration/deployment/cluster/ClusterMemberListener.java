package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.CacheState;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.MemberListenerCallOut;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is responsible for handling membership changes and keeping the
 * nodes synched to the cache.
 */
public class ClusterMemberListener implements MemberListenerCallOut {

	/**
	 * Runs in a separate thread when a member may have left a little bit of a
	 * mess behind.
	 */
	private ExecutorService exec = Executors.newFixedThreadPool(2);
	
	/**
	 * Helper used to bring the cluster nodes into sync
	 */
	private ClusterStartupDeploymentHelper helper;
	
	/**
	 * Creates a listener
	 */
	public ClusterMemberListener() {
		// No helper is supplied here, so each InterruptedInitFixer receives null.
		this(null);
	}

	/**
	 * Creates a listener with the specified cluster helper
	 * @param inHelper the cluster helper implementation to use
	 */
	public ClusterMemberListener(ClusterStartupDeploymentHelper inHelper) {
		helper = inHelper;
	}
	
	/* (non-Javadoc)
	 * @see com.zallador.pg.pgmen.cache.MemberListenerCallOut#nodeLeft(java.lang.String)
	 */
	@Override
	public void nodeLeft(String inMemberUid) {
		// A resync happens only when the departing member is the one recorded as updating and the
		// state is not RUNNING, meaning it left mid-update.
		String updatingMemberUid = findCacheUpdateMemberUid();
		if(needToResynch(inMemberUid, updatingMemberUid)) {
			if(logger().isDebugEnabled()) {
				Object[] params = new Object[] {inMemberUid, updatingMemberUid};
				logger().debug("0010.0170", params);
			}
			// Handed to the two-thread pool so the membership callback returns without waiting. At
			// most two repairs run at once, and later ones queue.
			InterruptedInitFixer fixer = new InterruptedInitFixer(updatingMemberUid, helper);
			exec.execute(fixer);
		}
		else if(logger().isDebugEnabled()) {
			Object[] params = new Object[] {inMemberUid, updatingMemberUid};
			logger().debug("0010.0149", params);
		}
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.pgmen.cache.MemberListenerCallOut#nodeJoined(java.lang.String)
	 */
	@Override
	public void nodeJoined(String inMemberUid) {
		// Joins need no handling and are only logged.
		if(logger().isDebugEnabled())
			logIgnoredEventMessage(inMemberUid, "memberJoined");
	}
	
	/**
	 * Use heuristics to determine if a cache update has been interrupted.  If
	 * so, return <code>true</code>.
	 * @param inEventMember member uid associated with the membership change
	 * @param inUpdatingMember member uid believed to be updating the cache
	 * @return if it looks like the update was interrupted
	 */
	private boolean needToResynch(String inEventMember, String inUpdatingMember) {
		boolean rc = false;
		// A null updating member never triggers a resync. When the status cache is missing the uid
		// is already null, so the null state from getCacheState never reaches this comparison.
		if(inUpdatingMember != null && inUpdatingMember.equals(inEventMember))
			rc = CacheState.RUNNING != getCacheState();
		return rc;
	}
	
	/**
	 * Finds the member uid for the node that is currently performing a cache
	 * update operation.
	 * @return the member uid for the node that is updating the cache or
	 * <code>null</code> if no such node could be identified.
	 */
	private String findCacheUpdateMemberUid() {
		String returnUid = null;
		ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache();
		if(cache != null)
			returnUid = cache.getCacheUpdatingMember();
		return returnUid;
	}
	
	/**
	 * Determins the current cache state
	 * @return the state of the cluster cache
	 */
	private CacheState getCacheState() {
		CacheState returnState = null;
		ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache();
		if(cache != null)
			returnState = cache.getCacheState();
		return returnState;
	}
	
	/**
	 * Convenience method for logging ignored member uid events.
	 * @param inMemberId member uid associated with the ignored event
	 * @param inLabel string label for the event
	 */
	private void logIgnoredEventMessage(String inMemberId, String inLabel) {
		// A null uid uses a shorter message that carries only the label.
		if(inMemberId == null) {
			Object[] params = new Object[] {inLabel};
			logger().debug("0010.0147", params);
		}
		else {
			Object[] params = new Object[] {inLabel, inMemberId, "unknown"
					, "unknown"};
			logger().debug("0010.0148", params);
		}
	}
	
    WmJournalLogger logger() {
		return BaseClusterDeploymentHelper.LOG_RES.logger();
	}

}
