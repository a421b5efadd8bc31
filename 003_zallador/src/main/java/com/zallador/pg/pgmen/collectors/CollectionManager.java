/*
 * Keeps one shared collection manager that builds a DataCollectionProcessor for each service
 * invoke event and reports live performance metrics. getCurrentMetricsInfo finds the
 * performance-data policy for a service and wraps it in a PolicyAction. It then asks the shared
 * mac cache for the active accumulator stored under the policy's api id for the current interval,
 * and turns that accumulator into a PerfDataEvent. Both public removal methods go through the
 * package-private removeAccumulator, which logs and then delegates to the mac cache.
 */
package com.zallador.pg.pgmen.collectors;

import com.zallador.pg.pgmen.IMetricReporter;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.EventFactory;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.pgmen.policy.IntervalManager;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.processors.BaseDataCollectionProcessor;
import com.zallador.pg.pgmen.processors.DCProcessor;
import com.zallador.pg.pgmen.processors.DataCollectionProcessor;
import com.zallador.pg.pgmen.readers.DCPool;
import com.zallador.pg.pgmen.readers.DCWorkQueue;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionUtil;

import java.util.List;

/**
 * The CollectionManager manages the metric data collection process. It
 * creates the DataCollectionProcessor for invoke events and reports the
 * current performance metrics from the accumulators.
 * 
 */
public class CollectionManager extends BaseCollectionManager implements
		IMetricReporter {

	private static CollectionManager _me = null;

	protected DCWorkQueue<DCProcessor> _workQueue = null;
	protected DCPool _pool = null;

	private CollectionManager() {
	}

	/**
	 * The instance is created lazily under the class lock, so callers racing on first use still
	 * share one instance.
	 */
	public static synchronized CollectionManager inst() {
		if (_me == null)
			_me = new CollectionManager();
		return _me;
	}

	/**
	 * Publishing is allowed only while PgMenFactory returns a config bean; without one the result
	 * is false.
	 */
	protected boolean canPublish() {
		return PgMenFactory.getConfigBean() != null;
	}

	/**
	 * Create an instance of the DataCollectionProcessor for the given invoke
	 * event.
	 * 
	 * @param evt
	 *            the service invoke event
	 * @return the new DataCollectionProcessor
	 */
	protected BaseDataCollectionProcessor createDataCollectionProcessor(
			ServiceInvokeEvent evt) {
		return new DataCollectionProcessor(evt);
	}

	/**
	 * @see com.zallador.pg.pgmen.IMetricReporter#getCurrentMetricsInfo(java.lang.String)
	 */
	@Override
	public PerfDataEvent getCurrentMetricsInfo(String serviceName)
			throws PgMenException {

		// The result stays null when the service has no performance-data policy or no active
		// accumulator, so callers must handle a null return.
		PerfDataEvent perfData = null;

		// get the policy data
		IPolicyInfo policyInfo = PgMenPolicyManager.inst().getPolicyInfo(
				"_PerfDataPolicy_", PolicyType.PerformanceData,
				serviceName);

		if (policyInfo != null) {

			PolicyActionUtil.checkPolicyInfo(policyInfo);
			PolicyAction perfAction = new PolicyAction(policyInfo, serviceName);

			int currentInterval = IntervalManager.inst().getCurrentInterval();

			// Accumulators are keyed by the policy's api id, not by the service name passed in.
			String macMapKey = policyInfo.getApiId();

			// the active accumulator is looked up by the api id
			Accumulator acc = getMacCache()
					.getActiveAccumulator(macMapKey, perfAction, currentInterval);

			if (acc != null)
				perfData = (PerfDataEvent) EventFactory.inst().createEvent(acc,
						EventType.PerformanceData);

		}

		return perfData;

	}

	public void removeMacKey(String macCacheKey) throws PgMenException {
		// Passes no tallies and asks for the cache key itself to be dropped as well.
		removeAccumulator(macCacheKey, null, true);
	}

	public List<Accumulator> removeAccumulator(String macCacheKey, List<MacMapHashkey> completedTallies)
			throws PgMenException {

		// Removes only the accumulators for the given tallies and keeps the key.
		return removeAccumulator(macCacheKey, completedTallies, false);

	}

	List<Accumulator> removeAccumulator(String macCacheKey, List<MacMapHashkey> completedTallies, boolean removeKey)
			throws PgMenException {

		// this is a sanity check for the below logging
		int tallySz = completedTallies == null ? 0 : completedTallies.size();

		// A null or empty tally list gives a size of 0, which selects the message that logs only
		// the key; otherwise the tallies are logged with the key.
		if (LOG_RES.logger().isDebugEnabled()) {
			if (tallySz == 0)
				LOG_RES.logger().debug("0200.0017", new Object[] { macCacheKey });
			else
				LOG_RES.logger().debug("0200.0018", new Object[] { completedTallies,
						macCacheKey });
		}

		return getMacCache().removeAccumulators(macCacheKey,
				completedTallies, removeKey);

	}

}
