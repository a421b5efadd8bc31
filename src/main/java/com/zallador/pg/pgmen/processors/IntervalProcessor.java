/*
 * Runs one tick of the interval clock. Until the configuration context is loaded it does nothing.
 * After that it always advances the control cache's interval. On the controlling cluster node
 * only, it then bumps each cached policy action whose tick frequency divides the current interval.
 * Each tick ends by recording the sizes of the collection and reporting work queues and by dumping
 * the cache trace.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.policy.IntervalManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.readers.DCWorkQueue;
import com.zallador.pg.util.ConfigUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class IntervalProcessor extends DCProcessor {
	protected static final PGLoggingResources		LOG_RES = new PGLoggingResources(IntervalProcessor.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
	protected final String	BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	
	@Override
	protected void exec() throws Exception {
		// Just do nothing when not yet fully-initialized
		if( !ConfigUtil.getInstance().isContextLoaded() ) {
			LOG_RES.logger().debug("0206.0023");
			return;
		}
		
		// Bump the current interval first, whether or not this is the controlling node
		int currInterval = bumpCurrentInterval();
		
		// Only the controlling node bumps policy actions; other nodes still advance the interval
		// and record queue sizes.
		if( CacheManager.inst().isControllingNodeInCluster() ) {
			PolicyAction policyAction = null;
			
			// Get a list of policy Actions to process
			// only acquire the ones appropriate for the current interval.
			Iterator<PolicyAction> it = CacheManager.inst().getIntervalNotificationCache().getPolicyActions().iterator();
			// The due-check uses IntervalManager's current interval, while the debug line logs the
			// value returned by the control-cache bump.
			int currentInterval = IntervalManager.inst().getCurrentInterval();
			
			while( it.hasNext() ) {
				policyAction = it.next(); 
				if( isTime2ProcessAction(policyAction, currentInterval)) {
					LOG_RES.logger().debug("0206.0043",new Object[]{ currInterval,policyAction.getMacHashKey()} );
					CacheManager.inst().getIntervalNotificationCache().bumpPolicyAction(policyAction);
				}
			}
		}
		
		logQueueSizes();
		CacheManager.inst().traceDump();
	}
	
	/**
	 * An action is due when the interval is a multiple of its tick frequency. For example, a
	 * frequency of 5 is due at intervals 5 and 10 but not at 12. The frequency must not be zero,
	 * because % by zero throws ArithmeticException. A null action is never due.
	 */
	protected boolean isTime2ProcessAction(PolicyAction policyAction, final int inInterval) {
		return policyAction != null
				&& (inInterval % policyAction.getTickIntervalFrequency() == 0);
	}	

	/**
	 * Increments the current interval in the control cache.
	 * @return The interval for the control cache
	 */
	public int bumpCurrentInterval() {
		return CacheManager.inst().getControlCache().bumpCurrentInterval();
	}
	
	/**
	 * Looks up both work-queue beans and throws PgMenException if either is missing. The TreeMap
	 * keeps the keys sorted. The sizes are logged only when their sum is positive, for example 3
	 * plus 0, but they are passed to IntervalManager on every tick.
	 */
	protected void logQueueSizes() throws PgMenException {
		int taskCount = 0;
		int queueSz   = 0;
		Map<String,Integer> queueSizes = new TreeMap<String,Integer>();
		DCWorkQueue<DCProcessor> workQueue	= (DCWorkQueue<DCProcessor>) ConfigUtil.getInstance().getBean("CollectionWorkQueue");
		if (workQueue == null) {
			LOG_RES.logger().error("0206.0013", new Object[]{ "CollectionWorkQueue" });
			throw new PgMenException(BUNDLE_NAME, "0206.0013", new Object[]{ "CollectionWorkQueue" }, CLASS_LOADER);
		}
		queueSz  = workQueue.getQueueSize();
		queueSizes.put("CollectionWorkQueue", queueSz);
		taskCount += queueSz;
		workQueue	= (DCWorkQueue<DCProcessor>) ConfigUtil.getInstance().getBean("ReportingWorkQueue");
		if (workQueue == null) {
			LOG_RES.logger().error("0206.0013", new Object[]{ "ReportingWorkQueue" });
			throw new PgMenException(BUNDLE_NAME, "0206.0013", new Object[]{ "ReportingWorkQueue" }, CLASS_LOADER);
		}
		queueSz  = workQueue.getQueueSize();
		taskCount +=queueSz;
		queueSizes.put("ReportingWorkQueue", queueSz);
		
		if(taskCount > 0) {
		  LOG_RES.logger().debug("0206.0012",new Object[]{ queueSizes });
		}
		IntervalManager.inst().setQueueSizes(queueSizes);
	}
}
