package com.zallador.pg.pgmen.collectors;

import com.zallador.apigateway.packages.RestoredCounts;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IDowntimeException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.utils.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Contains accumulated metrics for a set of invokes for an authenticated user or an alias
 * This has one breach count, but the breach count
 * has meaning together with the DateRange in the context of the threshold interval that is set.
 * </p>
 *
 */
public class Accumulator implements Serializable
{
	protected final static transient ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(Accumulator.class, ILoggerProvider.LoggingFacility.MEN);

	/**
	 * Changing this value stops previously serialized instances from deserializing.
	 */
	private static final long serialVersionUID=2L;

	/**
	 * Zero means no sample yet. add() treats a minimum of 0 or less as unset, so a real 0 ms
	 * minimum is replaced by the next sample.
	 */
	protected long           _minGoodExecTime = 0;
	protected long           _maxGoodExecTime = 0;
	protected long           _minBadExecTime  = 0;
	protected long           _maxBadExecTime  = 0;

	protected String	     _apiId = null;
	protected String	     _apiVersion = null;
	protected String	     _operationName = null;
	protected String	     _apiName = null;
	protected String         _collectionKey = null;
	protected String         _eventSource = null;
	protected DateRange      _successInterval = null;
	protected DateRange      _failureInterval = null;

	protected int            _maxConcurrentConnections = 0;

	/**
	 * These refer to the current threshold interval period, and is used for computing total time.
	 * Its start/stop times are not used for computing its elapsed time.
	 * It doesn't have meaning unless the metric it belongs to has a set threshold, but you
	 * can access it at any time.
	 */
	protected DateRange       _timeInterval = null;

	protected String          _targetEPR = null; // backend

	// The breach count refers to the current threshold interval period.
	// It doesn't have meaning unless the metric it belongs to has a set threshold, but you
	// can access it at any time.
	protected AtomicInteger _breachCount = new AtomicInteger(0);

	protected List<String>			_applicationNames = null; // if null or empty, allow all

	protected boolean		_apiUpInitially = false;

	/**
	 * Stats are ordered by Stat's natural ordering. getApiUptime drains them into _serviceUpTime
	 * and _lastStat. All access synchronizes on the set itself.
	 */
	protected TreeSet<Stat> _statSet = null; // last call adds Stats. Used for computing apiUptime.

	protected long			_serviceUpTime = 0; // calculated from a series of Stat calls.

	protected Stat			_lastStat = null; // last stat read from the StatSet. Track current uptime.

	// Previously restored success and failure counts; they are added to the counts of the intervals
	// when reporting successCount and failureCount.
	protected RestoredCounts	restoredCounts = null; // if null, no previous metric counts existed to restore


	/**
	 * Constructor for Accumulator.
	 */
	public Accumulator()
	{
		// With no argument, the API is assumed up initially.
		this(true);
	}

	/**
	 * Constructor for Accumulator.
	 * @param apiIsUp boolean; true is up, @see isApiUpInitially(), getAvailability(), isApiUpNow()
	 */
	public Accumulator(boolean apiIsUp)
	{
		_apiUpInitially = apiIsUp;
		_successInterval = new DateRange(false);
		_failureInterval = new DateRange(false);
		_timeInterval    = new DateRange(false);
		_statSet         = new TreeSet<Stat>();
	}

	/**
	 * Copy constructor; the set of stats is shared with the source.
	 * @param acc
	 */
	public Accumulator(Accumulator acc)
	{
		// A null source leaves the intervals and _statSet null, unlike the other constructors.
		if (acc != null)
		{
			_apiUpInitially = acc._apiUpInitially;
			_minGoodExecTime = acc._minGoodExecTime;
			_maxGoodExecTime = acc._maxGoodExecTime;
			_minBadExecTime = acc._minBadExecTime;
			_maxBadExecTime = acc._maxBadExecTime;
			// _operationName, _apiName, _collectionKey and _eventSource are not copied and stay
			// null.
			_apiId = acc._apiId;
			_apiVersion = acc._apiVersion;
			if (acc._successInterval != null)
			{
				_successInterval = new DateRange(acc._successInterval);
			}
			if (acc._failureInterval != null)
			{
				_failureInterval = new DateRange(acc._failureInterval);
			}
			if (acc._timeInterval != null)
			{
				_timeInterval = new DateRange(acc._timeInterval);
			}
			// The set is shared, not copied. Computing uptime on either accumulator drains stats
			// for both, and both lock the same object.
			_statSet = acc._statSet;
			_serviceUpTime = acc._serviceUpTime;
			_lastStat = acc._lastStat;
			_maxConcurrentConnections = acc._maxConcurrentConnections;
			_targetEPR = acc._targetEPR;
			if (acc._breachCount != null)
			{
				// The breach count is snapshotted, so later bumps on either accumulator don't
				// affect the other.
				_breachCount = new AtomicInteger(acc._breachCount.intValue());
			}
			if (acc._applicationNames != null)
			{
				_applicationNames = new ArrayList<String>(acc._applicationNames);
			}
			if (acc.restoredCounts != null)
			{
				this.restoredCounts = new RestoredCounts(acc.restoredCounts);
			}
		}
	}

	/**
	 * Returns the successCount.
	 * @return int
	 */
	public int getSuccessCount()
	{
		if (restoredCounts != null)
		{
			// Restored counts adjust only the counts. Averages, minimums and maximums use this
			// interval's data alone.
			return _successInterval.getCount() + restoredCounts.getSuccessCount();
		}
		return _successInterval.getCount();
	}

	/**
	 * Returns the failureCount.
	 * @return int
	 */
	public int getFailureCount()
	{
		if (restoredCounts != null)
		{
			return _failureInterval.getCount() + restoredCounts.getFailureCount();
		}
		return _failureInterval.getCount();
	}

	/**
	 * Returns the averageSuccess in milliseconds
	 * @return float
	 */
	public float getAverageSuccess()
	{
		return _successInterval.avg();
	}

	/**
	 * Returns the averageFailure in milliseconds
	 * @return float
	 */
	public float getAverageFailure()
	{
		return _failureInterval.avg();
	}

	/**
	 * Returns the averageSuccess+Failure in milliseconds.
	 *
	 * @return float; average, or -1 if there are no values to compute an average
	 */
	public float getCombinedAverage()
	{
		long totalElapse = _failureInterval.getElapsedTime() + _successInterval.getElapsedTime();
		int totalCount   = _failureInterval.getCount()       + _successInterval.getCount();

		// Example: successes totalling 300 ms over 3 calls and failures totalling 100 ms over 1
		// call give 400 / 4 = 100.0.
		if (totalCount == 0) return -1.0f;

		return ((float) totalElapse) / ((float) totalCount);
	}

	/**
	 * Returns the fastestGoodInvoke.
	 * @return long
	 */
	public long getFastestGoodInvoke()
	{
		return _minGoodExecTime;
	}

	/**
	 * Returns the slowestGoodInvoke.
	 * @return long
	 */
	public long getSlowestGoodInvoke()
	{
		return _maxGoodExecTime;
	}

	/**
	 * Returns the fastestBadInvoke.
	 * @return long
	 */
	public long getFastestBadInvoke()
	{
		return _minBadExecTime;
	}

	/**
	 * Returns the slowestBadInvoke.
	 * @return long
	 */
	public long getSlowestBadInvoke()
	{
		return _maxBadExecTime;
	}

	/**
	 * Returns the fastestInvoke.
	 * @return long
	 */
	public long getFastestInvoke()
	{
		int okCount = _successInterval.getCount();
		int failCount = _failureInterval.getCount();
		long tm = -1;
		// With no calls at all, this falls through to the good minimum, 0, so -1 is never
		// returned.
		if (okCount > 0 && failCount > 0)
		{
			tm =  Math.min(_minGoodExecTime, _minBadExecTime);
		}
		else if (failCount > 0)
		{
			tm = _minBadExecTime;
		}
		else
		{
			tm = _minGoodExecTime;
		}
		return tm;
	}

	/**
	 * Returns the slowestInvoke.
	 * @return long
	 */
	public long getSlowestInvoke()
	{
		int okCount = _successInterval.getCount();
		int failCount = _failureInterval.getCount();
		long tm = -1;
		if (okCount > 0 && failCount > 0)
		{
			tm =  Math.max(_maxGoodExecTime, _maxBadExecTime);
		}
		else if (failCount > 0)
		{
			tm = _maxBadExecTime;
		}
		else
		{
			tm = _maxGoodExecTime;
		}
		return tm;
	}

	/**
	 * Returns the applicationNames.
	 * The list is created on first access if it is not set.
	 * @return List<String>
	 */
	public List<String> getApplicationNames()
	{
		// An empty list, like null, accepts every application.
		if (_applicationNames == null)
		{
			_applicationNames = new ArrayList<String>();
		}
		return _applicationNames;
	}

	/**
	 * Sets the list of consumers that this filter applies to.
	 * @param names List<String>
	 */
	public void setApplicationNames(List<String> names)
	{
		_applicationNames = names;
	}

	/**
	 * Sets previously restored counts upon which subsequent "Stat" based
	 * events will build on when compiling total something like successCount
	 *
	 * @param restoredCounts object for rolled up previous counts
	 */
	public void setRestoredCounts(RestoredCounts restoredCounts)
	{
		this.restoredCounts = restoredCounts;
	}


	/**
	 * Add stats from another invoke event.
	 *
	 * Note: there currently is no way to automatically adjust metrics as they get older
	 *
	 * @param sie  ServiceInvokeEvent
	 */
	public void add(ServiceInvokeEvent sie)
	{

		// Only an IDowntimeException fault marks the API down. Other faults still count as up.
		boolean serviceUpNow = !(sie.getFaultReason() instanceof IDowntimeException);

		// Time-stamp and Up/down status are recorded.
		StatPool statPool = (StatPool)StatPool.getRegisteredPool();
		Stat sieStat = null;
		if (statPool == null)
		{
			sieStat = new Stat(sie.getResponseOutMillis(), serviceUpNow);
		}
		else
		{
			// The pooled Stat goes into _statSet, and getApiUptime below drains the set before the
			// Stat is returned to the pool. Returning it first would let the pool reuse an
			// instance the set still holds.
			sieStat = statPool.getFromPool();
			sieStat.setServiceUp(serviceUpNow);
			sieStat.setTimestamp(sie.getResponseOutMillis());
		}

		add(sie, sieStat);

		// Refresh the uptime on every add.
		getApiUptime();

		if (statPool != null)
		{
			statPool.returnToPool(sieStat);
		}
	}

	/**
	 * Add stats from another invoke event.
	 *
	 * Note: there currently is no way to automatically adjust metrics as they get older
	 *
	 */
	public void add(ServiceInvokeEvent sie, Stat stat)
	{
		String consumerEvt = sie.getApplicationId();
		boolean includeMetric = isApplicationForAccumulator(consumerEvt);

		if (includeMetric)
		{
			// The first included event fixes these identifiers. Later events with different values
			// don't change them.
			if (_apiId == null)
			{
				_apiId = sie.getApiId();
			}

			if (_targetEPR == null)
			{
				_targetEPR = sie.getTargetEPR();
			}

			if (_operationName == null)
			{
				_operationName = sie.getOperationName();
			}

			if (_apiVersion == null)
			{
				_apiVersion = sie.getApiVersion();
			}


			// Processing faults and service faults both count as failures.
			boolean failed = sie.isProcessingFault()|| sie.isServiceFault();
			long elapseTime = sie.getTotalElapsedMillis();
			// A negative elapsed time is logged and left out of the counts and min/max, but the
			// stat still feeds the uptime.
			if (elapseTime >= 0)
			{
				if (failed)
				{
					_failureInterval.add(sie.getRequestInMillis(), sie.getResponseOutMillis());
					if (elapseTime > _maxBadExecTime)
					{
						_maxBadExecTime = elapseTime;
					}
					if (elapseTime < _minBadExecTime || _minBadExecTime <= 0)
					{
						_minBadExecTime = elapseTime;
					}
				}
				else
				{
					_successInterval.add(sie.getRequestInMillis(), sie.getResponseOutMillis());
					if (elapseTime > _maxGoodExecTime)
					{
						_maxGoodExecTime = elapseTime;
					}
					if (elapseTime < _minGoodExecTime || _minGoodExecTime <= 0)
					{
						_minGoodExecTime = elapseTime;
					}
				}
			}
			else
			{
				LOG_RES.logger().error("0200.0038", new Object[]{sie.getSessionId(), sie.getApiName(), Long.valueOf(elapseTime)});
			}

			if (stat != null) {
				// Lock on the set because copies of this accumulator share it.
				synchronized (_statSet)
				{
					_statSet.add(stat);
				}
			}
		}

		// getApplicationNames here creates an empty list if none was set, which still accepts
		// every application.
		if (LOG_RES.logger().isTraceEnabled()) LOG_RES.logger().trace("0200.0042", new Object[]{sie.getApiName(), sie.getSessionId(), Boolean.valueOf(includeMetric), consumerEvt, getApplicationNames(), toString()});
	}

	/**
	 * Is the specified consumerOneName (e.g. userName or alias name)
	 * valid for this accumulator?
	 *
	 * @param inName
	 * @return true/false
	 */
	public boolean isApplicationForAccumulator(String inName)
	{
		// An empty or unset list accepts every name, even null. A non-empty list requires an exact
		// match, so null or empty names are rejected.
		boolean emptyConsumersList = CollectionUtils.eitherNullOrEmpty(_applicationNames);
		boolean nonEmptyName = CollectionUtils.neitherNullNorEmpty(inName);
		return (emptyConsumersList || (nonEmptyName && _applicationNames.contains(inName)));
	}

	/**
	 * @return boolean; true is up, @see getAvailability(), isApiUpNow()
	 */
	public boolean isApiUpInitially()
	{
		return _apiUpInitially;
	}

	/**
	 * Returns whether the API is up as of the last time it was invoked.
	 *
	 * @return boolean; true is up, @see isApiUpInitially(), getAvailability()
	 */
	public boolean isApiUpNow()
	{
		// Refreshing first makes _lastStat reflect the newest drained stat.
		getApiUptime();
		boolean state = false;
		if (_lastStat == null)
		{
			state = isApiUpInitially(); // Use initial state.
		}
		else
		{
			state = _lastStat.isServiceUp();
		}
		return state;
	}

	/**
	 * Method getAvailability, the uptime as a percentage of THE INTERVAL AS AN INTEGER.
	 *
	 * @return int availability from 0 to 100
	 */
	public int getAvailability()
	{
		int availability = 0;
		long liveliness = getApiUptime();
		long interval   = getTimeInterval().getRunningTime();
		// Example: 45,000 ms up over a 60,000 ms interval gives 0.75, which rounds to 75. An
		// interval of 0 or less yields 0.
		if (interval > 0)
		{
			if (liveliness < interval) // can't be more than 100% available
			{
				float f = (float) liveliness / (float) interval;
				availability = Math.round(f * 100);
			}
			else
			{
				availability = 100;
			}
		}
		return availability;
	}

	/**
	 * Returns the calculated apiUptime that this ServiceAccumulator holds
	 * since when it was created or during the current interval if an interval
	 * has been set on it.
	 *
	 * @return long
	 */
	public long getApiUptime()
	{
		// Time between consecutive stats counts as up when the earlier stat was up. Example:
		// interval starts at 0 up, stats at 10 down and 25 up, stopped at 40: 10 + (40 - 25) = 25.
		long lastMark = 0;
		long endOfInterval = 0;

		// If this last stat is still within the interval, we set this check on it to prevent loss of data
		boolean intervalIsStillRunning = getTimeInterval().isRunning();

		boolean lastState;
		if (_lastStat == null) {
			lastMark = getTimeInterval().getStart();
			lastState = isApiUpInitially();
		} else {
			lastMark = _lastStat.getTimestamp();
			lastState = _lastStat.isServiceUp();
		}

		long endMark = 0;
		if (!intervalIsStillRunning) {
			// If interval isn't running then we use the stop time for the interval
			endMark = getTimeInterval().getStop();
		}

		// Calculate total service uptime
		synchronized (_statSet) {
			long ts = 0;

			Iterator<Stat> it = _statSet.iterator();
			Stat stat = null;

			long timeUp = 0;
			while (it.hasNext()) {
				stat = it.next();

				// Each stat is removed as it is read, so it is counted only once. A stat past the
				// stop time is removed before the break and never counted.
				it.remove();

				ts = stat.getTimestamp();

				if ( (endMark > 0) && (ts > endMark) ) {
					// We passed the interval we care about.
					break;
				}

				boolean upStat = stat.isServiceUp();
				if (lastState) {
					timeUp += (ts - lastMark);
				}
				lastState = upStat;
				lastMark  = ts;
			}

			_serviceUpTime += timeUp;

			// Save the last state.
			_lastStat = new Stat(lastMark, lastState);
		}

		// If that last stat was not 'down', we can add actual endtime and start time to the uptime.
		// If interval is still running our last measurement will be up to the present time.
		if (!intervalIsStillRunning && lastState) {
			endOfInterval = endMark - lastMark;
		}
		return _serviceUpTime + endOfInterval;
	}

	/**
	 * Returns a time stamp of the last time that the api was successfully invoked.
	 * @return long getLastSuccess()
	 */
	public long getLastSuccess()
	{
		return _successInterval.getStop();
	}

	/**
	 * Returns a time stamp of the last time that the api was unsuccessfully invoked.
	 * @return long
	 */
	public long getLastFailure()
	{
		return _failureInterval.getStop();
	}

	/**
	 * Returns the failureInterval.
	 * @return DateRange
	 */
	public DateRange getFailureInterval()
	{
		return _failureInterval;
	}

	/**
	 * Returns the successInterval.
	 * @return DateRange
	 */
	public DateRange getSuccessInterval()
	{
		return _successInterval;
	}

	/**
	 * Returns the timeInterval.
	 * @return DateRange
	 */
	public DateRange getTimeInterval()
	{
		return _timeInterval;
	}

	/**
	 * Returns the apiId.
	 *
	 * @return the Gateway apiId for this accumulator
	 */
	public String getApiId()
	{
		return _apiId;
	}

	/**
	 * Sets the apiId.
	 *
	 * @param apiId the Gateway api id.
	 */
	public void setApiId(String apiId)
	{
		_apiId = apiId;
	}


	/**
	 * Sets the apiName.
	 *
	 * @param apiName the Gateway apiName for this accumulator
	 */
	public void setApiName(String apiName)
	{
		this._apiName = apiName;
	}

	public String getApiName()
	{
		return this._apiName;
	}

	/**
	 * Returns the apiVersion.
	 *
	 * @return String
	 */
	public String getApiVersion()
	{
		return _apiVersion;
	}

	/**
	 * Sets the apiVersion.
	 *
	 * @param version String
	 */
	public void setApiVersion(String version)
	{
		this._apiVersion = version;
	}

	/**
	 * Returns the operationName.
	 *
	 * @return String
	 */
	public String getOperationName()
	{
		return _operationName;
	}

	/**
	 * Sets the operationName.
	 *
	 * @param operationName String
	 */
	public void setOperationName(String operationName)
	{
		_operationName = operationName;
	}

	/**
	 * Returns the eventSource.
	 * @return String
	 */
	public String getEventSource()
	{
		return _eventSource;
	}

	/**
	 * Sets the eventSource.
	 * @param eventSource String
	 */
	public void setEventSource(String eventSource)
	{
		_eventSource = eventSource;
	}

	/**
	 * Returns the collectionKey.
	 * A key is used to uniquely identify this collector.
	 *
	 * @return collectionKey, or null if not set yet
	 */
	public String getCollectionKey()
	{
		return _collectionKey;
	}

	/**
	 * Sets the collectionKey.
	 *
	 * @param collectionKey
	 */
	public void setCollectionKey(String collectionKey)
	{
		// The collectionKey can be set only once; later changes are rejected.
		if (StringUtils.isEmpty(collectionKey))
			throw new IllegalArgumentException("collectionKey must not be null or empty");
		if (_collectionKey != null)
			throw new IllegalArgumentException("Cannot change a collectionKey for an Accumulator once defined.");
		_collectionKey = collectionKey;
	}

	/**
	 * @return	backend ServiceEPR
	 */
	public String getTargetEPR()
	{
		return _targetEPR;
	}

	/**
	 * @return	count of breaches
	 */
	public int getBreachCount()
	{
		return this._breachCount.get();
	}

	/**
	 * Add one to the number of times we have breached.
	 */
	public void bumpBreachCount()
	{
		// Atomic so that concurrent bumps are not lost.
		this._breachCount.incrementAndGet();
	}

	@Override
	public String toString()
	{
		return "/success="+getSuccessCount() +
		  "/fail:"   +getFailureCount() +
		  "/avg:"    +getAverageSuccess()
		  +getTimeInterval().getRange();
	}
}
