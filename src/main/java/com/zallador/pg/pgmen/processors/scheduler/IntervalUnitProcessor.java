/*
 * Base timer task for interval-unit eviction. Each run scans the policy actions in the interval
 * notification cache and keeps those whose interval unit matches this processor's unit. It asks
 * the subclass through canBump whether each one is due and bumps the due ones. After every run it
 * puts a status string on the waiting queue, which tells the scheduler that built the task that
 * the run has finished.
 */
package com.zallador.pg.pgmen.processors.scheduler;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.cache.IntervalNotificationCache;
import com.zallador.pg.pgmen.cache.MetricAccumulatorCache;
import com.zallador.pg.pgmen.policy.BaseIntervalManager;
import com.zallador.pg.pgmen.policy.PolicyAction;

import java.util.Collection;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

public abstract class IntervalUnitProcessor extends TimerTask {
	
	/**
	 * Shared with the scheduler, which blocks on this queue until the task reports a status.
	 */
	private BlockingQueue<String> waitingQueue;
	private String intervalUnit;
	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(BaseIntervalManager.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);
	
	public IntervalUnitProcessor(BlockingQueue<String> waitingQueue, String intervalUnit) {
		this.waitingQueue = waitingQueue;
		this.intervalUnit = intervalUnit;
	}

	public BlockingQueue<String> getWaitingQueue() {
		return waitingQueue;
	}


	public void setWaitingQueue(BlockingQueue<String> waitingQueue) {
		this.waitingQueue = waitingQueue;
	}


	public String getIntervalUnit() {
		return intervalUnit;
	}


	public void setIntervalUnit(String intervalUnit) {
		this.intervalUnit = intervalUnit;
	}

	public abstract boolean canBump(PolicyAction policyAction);
	
	/**
	 * Looked up from the cache manager singleton on each call instead of being held in a field.
	 */
	protected MetricAccumulatorCache getMetricAccumulatorCache() {
		return BaseCacheManager.inst().getMetricAccumulatorCache();
	}

	@Override
	public void run() {
		
		// Stays "done" on a node that is not controlling, where nothing is bumped. It becomes
		// "failed" only when an exception escapes the scan.
		String status = "done";
		
		try {
			LOG_RES.logger().debug("0206.8889", new Object[]{"Starting execution of " + getIntervalUnit() + " thread to evict policy actions"});
			
			BaseCacheManager cacheManagerInst = BaseCacheManager.inst();
			
			// only the controlling node in a cluster bumps the policy actions of this interval unit
			if(cacheManagerInst.isControllingNodeInCluster()) {
				
				PolicyAction policyAction = null;
				IntervalNotificationCache intervalNotificationCache = cacheManagerInst.getIntervalNotificationCache();
				Collection<PolicyAction> policyActions = intervalNotificationCache.getPolicyActions();
				Iterator<PolicyAction> itr = policyActions.iterator();
				
				while (itr.hasNext()) {
					policyAction = itr.next();
					
					// The unit match ignores case, so calendar_month also matches Calendar_Month;
					// a processor with a null unit matches no action.
					if (intervalUnit != null && intervalUnit.equalsIgnoreCase(policyAction.getIntervalUnit())) {
						if (canBump(policyAction)) {
							LOG_RES.logger().debug("0206.8889", new Object[]{"Bumping Policy Action - " + policyAction.getMacHashKey() + ", interval Unit - " + policyAction.getIntervalUnit()});
							intervalNotificationCache.bumpPolicyAction(policyAction);
						}
					}
				}
			}
			
		} catch (Exception ex) {
			LOG_RES.logger().errorString(() -> "Exception while running the scheduler for " + getIntervalUnit() + ", ex - " + ex.getMessage()); 
			LOG_RES.logger().debugStackTrace(() -> "Exception while running the scheduler for " + getIntervalUnit() + ", ex - " + ex.getMessage(), ex);
			status = "failed";
		} finally {
			// Queues the status whether the scan succeeded or failed, which releases the scheduler
			// thread that is waiting on take.
			waitingQueue.add(status);
		}
	}
}
