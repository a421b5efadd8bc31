package com.zallador.pg.pgmen.policy;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.TimeUnit;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.collectors.CollectionManager;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.processors.AccumulatorManager;
import com.zallador.pg.pgmen.processors.IntervalProcessor;
import com.zallador.pg.pgmen.readers.DCIntervalPool;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.zallador.pg.util.ConfigUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * PG MEN Interval Manager. <code>Note:</code> This class is not thread-safe
 * as the registerAction method is not synchronized. 
 */
public class IntervalManager
	{
	/** Logging resources to format and store/write log messages */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(IntervalManager.class, PGLoggingResources.LoggingFacility.MEN_INTERVAL_MGR);

	/** Bundle name for error messages */
	protected final String BUNDLE_NAME = LOG_RES.bundleName();

	/** ClassLoader for error messages */
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	/** INTERNAL: Singleton pattern self-reference */
	private static IntervalManager _me = null;

	/**
	 * Used as seconds, because scheduleIntervalProcessor sets TimeUnit.Seconds on the flush
	 * schedule.
	 */
	private int _sieFlushInterval = 2000;
	private int _sieFlushThreshold = 50;

	/** Name of the timer-driven invocation in the IntervalPool collection */
	public static final String INTERVAL_BEAN_NAME = "IntervalManager";

	/** Name of the IntervalPool collection */
	static final String INTERVAL_POOL_NAME = "IntervalPool";

	/** Policy name for performance data collection */
	public static final String PERFORMANCE_DATA_POLICY_NAME = "_PerfDataPolicy_";

	/** Policy name for EDA (ES/BP) performance data collection */
	public static final String EDA_PERFORMANCE_DATA_POLICY_NAME = "_EDAPerfDataPolicy_";
	
	/** Policy name for JDBC performance data collection */
	public static final String JDBC_PERFORMANCE_DATA_POLICY_NAME = "_JdbcPerfDataPolicy_";
	
	/** Policy name for ES performance data collection */
	public static final String ES_PERFORMANCE_DATA_POLICY_NAME = "_ESPerfDataPolicy_";
	
	/** Policy name for API Portal performance data collection */
	public static final String APIPORTAL_PERFORMANCE_DATA_POLICY_NAME = "_APIPortalPerfDataPolicy_";
	
	/** <code>DCIntervalPool</code> instance for scheduling/looking up actions */
	protected DCIntervalPool _pool = null;

	protected Map<String, Integer> _queueSizes = null;

	/** Constructor as singleton pattern */
	private IntervalManager()
		{
		// Starts empty, so getQueuesTaskCount returns 0 before setQueueSizes is called.
		_queueSizes = new HashMap<String,Integer>();
		}
	
	/** INTERNAL: static access to the singleton instance of the IntervalManager */
	public static synchronized IntervalManager inst()
		{
		if(_me == null) {
			_me = new IntervalManager();
			}
		return _me;
		}

	public int getSieFlushInterval()
		{
		return _sieFlushInterval;
		}

	public void setSieFlushInterval(int flushInterval)
		{
		_sieFlushInterval = flushInterval;
		}

	public int getSieFlushThreshold()
		{
		return _sieFlushThreshold;
		}

	public void setSieFlushThreshold(int threshold)
		{
		_sieFlushThreshold = threshold;
		}

	public void setPool(DCIntervalPool intervalPool) {
		_pool = intervalPool;
	}
	
	/** INTERNAL: get the bean reference for the IntervalPool */
	public DCIntervalPool getPool() throws PgMenException
		{
		// Looked up from the bean container on first use and cached until destroy(). A pool preset
		// through setPool skips the lookup. A missing bean is logged and raised as PgMenException.
		if(_pool == null) {
			_pool = (DCIntervalPool) ConfigUtil.getInstance().getBean(IntervalManager.INTERVAL_POOL_NAME);
			if(_pool == null) {
				LOG_RES.logger().error("0204.0008", new Object[] { IntervalManager.INTERVAL_POOL_NAME });
				throw new PgMenException(BUNDLE_NAME, "0204.0008", new Object[] { IntervalManager.INTERVAL_POOL_NAME }, CLASS_LOADER);
				}
			}
		return _pool;
		}

	/**
	 * open the interval notification cache and schedule the interval processing
	 *
	 * @throw PgMenException
	 */
	public void init() throws PgMenException
		{
		// The notification cache is opened before anything is scheduled. If open() throws, no task
		// is scheduled. Every error is logged and swallowed, so init returns normally even when
		// scheduling failed.
		try {
			CacheManager.inst().getIntervalNotificationCache().open();
			scheduleIntervalProcessor();
			}
		catch (PgMenException pgE) { /* message output from lowest-level method */}
		catch (Throwable t) {
			LOG_RES.logger().error("0204.0006", new Object[] { getClass().getName(), t.getMessage() }, t);
			}

		LOG_RES.logger().debug("0203.0010", "Interval Manager");
		}

	/**
	 * close the interval notification cache and release the singleton
	 *
	 */
	public void destroy() throws PgMenException
		{
		CacheManager.inst().getIntervalNotificationCache().close();

		LOG_RES.logger().debug("0203.0011", "Interval Manager");

		// ---- If there is anything else to clean up,
		// ---- it needs to be done below this line...

		LOG_RES.logger().debug("0203.0012", "Interval Manager");

		// Clearing both references makes the next inst() build a fresh manager and the next
		// getPool() repeat the bean lookup.
		_pool = null;
		_me = null;
		}

	/**
	 * The interval processor first runs one tick interval after scheduling and then once every
	 * tick interval, in seconds. For example, a tick of 60 gives runs at 60, 120, 180 seconds.
	 */
	private void scheduleIntervalProcessor() throws Exception
		{
		PgMenConfiguration pgmenConfig = ConfigManager.inst().getConfigurationBean();
		Schedule intervalSchedule = new Schedule();

		final int initDelay = 0; // In seconds
		intervalSchedule.setFrequency(pgmenConfig.getTickInterval());
		intervalSchedule.setInitialDelay(pgmenConfig.getTickInterval());
		intervalSchedule.setUnit(TimeUnit.Seconds);
		IntervalProcessor intervalTask = new IntervalProcessor();
		getPool().schedule(intervalTask, intervalSchedule);

		// A flush interval of zero or less disables SIE flushing. Only an error is logged; the
		// interval processor is already scheduled. With the default 2000, the first flush comes
		// 2000 seconds after start and then every 2000 seconds.
		if(getSieFlushInterval() > 0) {
			// ---- Enable flushing of the SIE
			// ---- The AccumulatorManager will simply drop the work on a queue for a
			// ---- BackPlane thread to process and put it on DISK...
			Schedule flushSieSchedule = new Schedule();
			flushSieSchedule.setInitialDelay(getSieFlushInterval());
			flushSieSchedule.setUnit(TimeUnit.Seconds);
			flushSieSchedule.setFrequency(getSieFlushInterval());
			getPool().schedule(AccumulatorManager.inst(), flushSieSchedule);
			} else {
			LOG_RES.logger().error("0204.0015", new Object[] { getSieFlushInterval() });
			}
		}

	/**
	 * The action is registered in the notification cache before its accumulator is initialised. If
	 * registration throws, no accumulator is created.
	 */
	void registerAction(PolicyAction policyAction, Schedule runSchedule) throws PgMenException
		{
		CacheManager.inst().getIntervalNotificationCache().registerAction(policyAction, runSchedule);
		CollectionManager.inst().initAccumulator(policyAction);
		}

	int removePolicyActions(String serviceName) throws PgMenException
		{
		// Returns the number of actions the cache removed for the service. Callers use it only for
		// logging.
		return CacheManager.inst().getIntervalNotificationCache().removePolicyActions(serviceName);
		}

	void unregisterAction(PolicyAction policyAction) throws PgMenException
		{
		CacheManager.inst().getIntervalNotificationCache().unregisterAction(policyAction);
		}

	public Map<String,Integer> getQueueSizes()
		{
		return _queueSizes;
		}

	/**
	 * Stores the caller's map reference as given. A null map, or a null value in it, makes
	 * getQueuesTaskCount throw NullPointerException.
	 */
	public void setQueueSizes(Map<String,Integer> queueSizes)
		{
		this._queueSizes = queueSizes;
		}

	public int getQueuesTaskCount()
		{
		// ---- Return the sum of the size of each queue with an entry...
		Iterator<Integer> it = _queueSizes.values().iterator();

		int taskCount = 0;

		while(it.hasNext()) {
			taskCount += it.next().intValue();
			}

		return taskCount;
		}

	boolean isActionRegistered(PolicyActionKey policyActionKey) throws PgMenException
		{
		PolicyAction existingAction = getRegisteredAction(policyActionKey);
		boolean isRegistered = existingAction != null;

		return isRegistered;
		}

	public PolicyAction getRegisteredAction(PolicyActionKey policyActionKey) throws PgMenException
		{
		return CacheManager.inst().getIntervalNotificationCache().getRegisteredAction(policyActionKey);
		}

	/** get the current interval this node is on */
	public int getCurrentInterval()
		{
		return CacheManager.inst().getControlCache().getCurrentInterval();
		}

	/** get the start time of the current interval this node is on */
	public long getCurrentIntervalStartTime()
		{
		return CacheManager.inst().getControlCache().getCurrentIntervalStartTime();
		}
	}
