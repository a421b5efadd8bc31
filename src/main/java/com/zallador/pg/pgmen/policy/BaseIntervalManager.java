/*
 * Starts and stops the periodic interval work and passes policy actions on to the interval
 * notification cache. Instances and the task pool come from the bean provider under the two name
 * constants. init opens the notification cache and schedules the tick task and the accumulator
 * flush task on the pool. It then runs the subclass hook and starts the month and week schedulers.
 * destroy closes the scheduler timers, then the cache, then drops the pool. registerAction also
 * sets up the accumulator for the action. updatePolicyAction only re-registers it.
 */
package com.zallador.pg.pgmen.policy;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.TimeUnit;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.collectors.BaseCollectionManager;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.processors.AccumulatorManager;
import com.zallador.pg.pgmen.processors.IntervalProcessor;
import com.zallador.pg.pgmen.processors.scheduler.CalendarMonthIntervalScheduler;
import com.zallador.pg.pgmen.processors.scheduler.CalendarWeekIntervalScheduler;
import com.zallador.pg.pgmen.processors.scheduler.IntervalUnitScheduler;
import com.zallador.pg.pgmen.readers.DCIntervalPool;
import com.zallador.pg.pgmen.util.PolicyActionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BaseIntervalManager {

	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(BaseIntervalManager.class, ILoggerProvider.LoggingFacility.MEN_INTERVAL_MGR);
	/**
	 * Passed to the exception provider together with the bundle name, so the error keys resolve
	 * from this logger's resources.
	 */
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	/**
	 * Filled in the constructor, month scheduler first and week scheduler second. init starts them
	 * and destroy closes their timers in that same order.
	 */
	private final List<IntervalUnitScheduler> intervalUnitSchedulerList = new ArrayList<>();
	/**
	 * Seconds between accumulator flushes. It serves as both the initial delay and the frequency.
	 * A value of 0 or less means no flush task is scheduled.
	 */
	private int _sieFlushInterval = 2;
	private int _sieFlushThreshold = 5;

	public static final String INTERVAL_BEAN_NAME = "IntervalManager";
	public static final String INTERVAL_POOL_NAME = "IntervalPool";

	protected DCIntervalPool _pool = null;

	/**
	 * Starts as an empty map. getQueuesTaskCount sums whatever map is set here.
	 */
	protected Map<String, Integer> _queueSizes = null;

	public BaseIntervalManager() {
		_queueSizes = new HashMap<>();
		
		this.intervalUnitSchedulerList.add(new CalendarMonthIntervalScheduler());
		this.intervalUnitSchedulerList.add(new CalendarWeekIntervalScheduler());
	}

	/**
	 * The instance comes from the bean provider on every call. Nothing is cached in this class.
	 */
	public static BaseIntervalManager inst() {
		return (BaseIntervalManager) ConfigProvider.getInstance().getBeanProvider().getBean(INTERVAL_BEAN_NAME);
	}

	protected String getBundleName() {
		return LOG_RES.bundleName();
	}

	public int getSieFlushInterval() {
		return _sieFlushInterval;
	}

	public void setSieFlushInterval(int flushInterval) {
		_sieFlushInterval = flushInterval;
	}

	public int getSieFlushThreshold() {
		return _sieFlushThreshold;
	}

	public void setSieFlushThreshold(int threshold) {
		_sieFlushThreshold = threshold;
	}

	public void setPool(DCIntervalPool intervalPool) {
		_pool = intervalPool;
	}

	public DCIntervalPool getPool() {
		// Looked up once and then kept. setPool skips the lookup, and destroy clears the field, so
		// the next call looks it up again. If the bean is missing, an error is logged and an
		// exception is thrown.
		if (_pool == null) {
			_pool = (DCIntervalPool) ConfigProvider.getInstance().getBeanProvider().getBean(INTERVAL_POOL_NAME);
			if (_pool == null) {			
				LOG_RES.logger().error("0204.0008", new Object[] { INTERVAL_POOL_NAME });
				throw IExceptionProvider.inst().getException(null, getBundleName(), "0204.0008", new Object[] { INTERVAL_POOL_NAME }, CLASS_LOADER);
			}
		}
		return _pool;
	}

	/**
	 * The notification cache is opened before any task is scheduled, so it is already open when a
	 * scheduled task first runs. If a step fails, the later steps are skipped, the failure is logged
	 * and nothing is rethrown.
	 */
	public void init() {
		try {
			BaseCacheManager.inst().getIntervalNotificationCache().open();
			scheduleIntervalProcessor();
			
			// The calendar schedulers start only after the tick and flush tasks have been
			// scheduled.
			this.intervalUnitSchedulerList.forEach(IntervalUnitScheduler::schedule);
		} catch (Throwable t) {
			LOG_RES.logger().error("0204.0006", new Object[] { getClass().getName(), t.getMessage() }, t);
		}
	}

	public void destroy() {
		// Timers are closed before the notification cache they may use is closed.
		this.intervalUnitSchedulerList.forEach(IntervalUnitScheduler::closeTimer);
		
		BaseCacheManager.inst().getIntervalNotificationCache().close();
		_pool = null;
	}

	private void scheduleIntervalProcessor() throws Exception {

		PgMenConfiguration pgmenConfig = BaseConfigManager.getConfigurationBean();

		Schedule intervalSchedule = new Schedule();
		int tickInterval = pgmenConfig.getTickInterval();
		// The tick interval is both delay and frequency, in seconds. With 60, the first run comes
		// after 60 s and then every 60 s.
		intervalSchedule.setFrequency(tickInterval);
		intervalSchedule.setInitialDelay(tickInterval);
		intervalSchedule.setUnit(TimeUnit.Seconds);

		IntervalProcessor intervalTask = new IntervalProcessor();
		getPool().schedule(intervalTask, intervalSchedule);

		// Schedule SIE flush processing
		if (getSieFlushInterval() > 0) {
			Schedule flushSieSchedule = new Schedule();
			// With the default of 2, the first flush comes after 2 s and then every 2 s.
			flushSieSchedule.setInitialDelay(getSieFlushInterval());
			flushSieSchedule.setUnit(TimeUnit.Seconds);
			flushSieSchedule.setFrequency(getSieFlushInterval());
			getPool().schedule(AccumulatorManager.inst(), flushSieSchedule);
		} else {
			// A non-positive interval only logs. init still goes on to scheduleOtherTasks and the
			// calendar schedulers.
			LOG_RES.logger().error("0204.0015", new Object[] {getSieFlushInterval()});
		}

		// Runs after the built-in tasks are scheduled. The base hook does nothing.
		scheduleOtherTasks(pgmenConfig);

	}

	/**
	 * Hook for scheduling additional tasks
	 * 
	 * @param pgmenConfig
	 */
	protected void scheduleOtherTasks(PgMenConfiguration pgmenConfig) {
	}

	void registerAction(PolicyAction policyAction, Schedule runSchedule) {

		// The action is put in the cache before its accumulator is set up.
		BaseCacheManager.inst().getIntervalNotificationCache().registerAction(policyAction, runSchedule);
		BaseCollectionManager.inst().initAccumulator(policyAction);
	}

	void updatePolicyAction(PolicyAction policyAction, Schedule runSchedule) {

		// The same cache registration as registerAction, but the accumulator is not set up again.
		BaseCacheManager.inst().getIntervalNotificationCache().registerAction(policyAction, runSchedule);
	}

	/**
	 * Remove the policy actions of an API
	 * 
	 * @param apiId
	 * @return the number of removed actions
	 */
	int removePolicyActions(String apiId) {
		return BaseCacheManager.inst().getIntervalNotificationCache().removePolicyActions(apiId);
	}

	void unregisterAction(PolicyAction policyAction) {

		BaseCacheManager.inst().getIntervalNotificationCache().unregisterAction(policyAction);
	}

	public Map<String, Integer> getQueueSizes() {
		return _queueSizes;
	}

	public void setQueueSizes(Map<String, Integer> queueSizes) {
		_queueSizes = queueSizes;
	}

	/**
	 * Get total number of scheduled tasks
	 * 
	 * @return the sum of all queue sizes
	 */
	public int getQueuesTaskCount() {

		// An empty map gives 0. For sizes {a=3, b=4} the result is 7.
		Iterator<Integer> it = _queueSizes.values().iterator();
		int taskCount = 0;

		while (it.hasNext()) {
			taskCount += it.next();
		}
		return taskCount;
	}

	public PolicyAction getRegisteredAction(PolicyActionKey policyActionKey) {
		return BaseCacheManager.inst().getIntervalNotificationCache().getRegisteredAction(policyActionKey);
	}

	/**
	 * Return the current tick interval
	 * 
	 * @return the current tick interval
	 */
	public int getCurrentInterval() {
		// Read from the control cache on each call. No copy is kept here.
		return BaseCacheManager.inst().getControlCache().getCurrentInterval();
	}

	/**
	 * Return the start time of the current interval.
	 * 
	 * @return the start time of the current interval
	 */
	public long getCurrentIntervalStartTime() {
		return BaseCacheManager.inst().getControlCache().getCurrentIntervalStartTime();
	}
}
