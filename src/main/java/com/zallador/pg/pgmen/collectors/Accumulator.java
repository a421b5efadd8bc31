/*
 * Keeps running metrics for one service: success and failure counts and elapsed times, fastest and
 * slowest calls, client details, and up/down samples used for uptime and availability. Each event
 * goes through add(ServiceInvokeEvent), which builds or borrows a Stat, records the event through
 * add(sie, stat) and then calls getServiceUptime. getServiceUptime drains the queued Stats from
 * _statSet into the running total _serviceUpTime and into _lastStat. The consumer filter in
 * isConsumerForAccumulator decides whether an event counts at all. The read methods derive their
 * values from the three DateRange intervals and the min/max fields.
 */
package com.zallador.pg.pgmen.collectors;

import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.exceptions.DowntimeException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.util.CollectionUtils;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

public class Accumulator implements  Serializable {
    protected final static transient PGLoggingResources LOG_RES = new PGLoggingResources(Accumulator.class, PGLoggingResources.LoggingFacility.MEN);
    protected final transient String BUNDLE_NAME = LOG_RES.bundleName();
    protected final transient ClassLoader CLASS_LOADER = LOG_RES.loader();	
	private static final long serialVersionUID = 2L;
    
    /**
     * Min and max times start at -1, meaning no call of that kind has been recorded yet; the
     * getters return -1 in that case.
     */
    protected long _minGoodExecTime = -1L;
    protected long _maxGoodExecTime = -1L;

    protected long _minBadExecTime = -1L;
    protected long _maxBadExecTime = -1L;
    
    protected String _serviceName = null;
    protected String _serviceVersion = null;
    protected String _operationName = null;
    protected String _serviceDisplayName = null;
    protected String _collectionKey = null;
    protected Set<ClientDetails> _clientDetailsSet = null;
    protected String _eventSource = null;

    protected DateRange _successInterval = null;
    protected DateRange _failureInterval = null;
    protected int _maxConcurrentConnections = 0;
    protected DateRange _timeInterval = null;
    protected String _targetEPR = null;

    /**
     * An AtomicInteger, so bumpBreachCount can be called from several threads without a lock.
     */
    protected AtomicInteger _breachCount = new AtomicInteger(0);
    protected List<String> _consumerNames = null;
    protected boolean _serviceUpInitially = false;
    /**
     * Up/down samples waiting to be folded into _serviceUpTime; access is synchronized on the set
     * itself, and getServiceUptime empties it as it goes.
     */
    protected TreeSet<Stat> _statSet = null;

    /**
     * Uptime counted up to _lastStat's timestamp; time after the last sample is added per call but
     * never stored here, so repeated calls do not count it twice.
     */
    protected long _serviceUpTime = 0;
    protected Stat _lastStat = null;

    /**
     * With no argument, the service is assumed up until a Stat says otherwise.
     */
    public Accumulator() {
        this(true);
    }

    public Accumulator(boolean serviceIsUp) {
        this._serviceUpInitially = serviceIsUp;
        this._successInterval = new DateRange(false);
        this._failureInterval = new DateRange(false);
        this._timeInterval = new DateRange(false);        
        this._statSet = new TreeSet<Stat>();
        this._clientDetailsSet = new HashSet<ClientDetails>();
    }

    /**
     * Display name, operation name, collection key and event source are not carried over; the
     * first three are filled again from the next event added. The Stat set is shared by reference
     * with the source, so draining one drains the other. With a null source the intervals and sets
     * stay null.
     */
    public Accumulator(Accumulator acc) {
        if (acc != null) {
            this._serviceUpInitially = acc._serviceUpInitially;
            this._minGoodExecTime = acc._minGoodExecTime;
            this._maxGoodExecTime = acc._maxGoodExecTime;
            this._minBadExecTime = acc._minBadExecTime;
            this._maxBadExecTime = acc._maxBadExecTime;
            this._serviceName = acc._serviceName;
            this._serviceVersion = acc._serviceVersion;

            if (acc._successInterval != null) {
                this._successInterval = new DateRange(acc._successInterval);
            }
            if (acc._failureInterval != null) {
                this._failureInterval = new DateRange(acc._failureInterval);
            }
            
            if (acc._timeInterval != null) {
                this._timeInterval = new DateRange(acc._timeInterval);
            }
            this._statSet = acc._statSet;
            this._serviceUpTime = acc._serviceUpTime;
            this._lastStat = acc._lastStat;
            this._clientDetailsSet = new HashSet<ClientDetails>();
            if (acc._clientDetailsSet != null) {
                this._clientDetailsSet.addAll(acc._clientDetailsSet);
            }

            this._maxConcurrentConnections = acc._maxConcurrentConnections;
            this._targetEPR = acc._targetEPR;

            if (acc._breachCount != null) {
                this._breachCount = new AtomicInteger(acc._breachCount.intValue());
            }
            if (acc._consumerNames != null) {
                this._consumerNames = new ArrayList<String>();
                this._consumerNames.addAll(acc._consumerNames);
            }
        }
    }

    public int getSuccessCount() {
        return this._successInterval.getCount();
    }

    public int getFailureCount() {
        return this._failureInterval.getCount();
    }

    public float getAverageSuccess() {
        return this._successInterval.avg();
    }

    public float getAverageFailure() {
        return this._failureInterval.avg();
    }

    /**
     * Integer division runs before the float conversion, so 1000 ms over 3 calls gives 333.0. With
     * no calls it returns -1.
     */
    public float getCombinedAverage() {
        long totalElapse = (this._failureInterval.getElapsedTime() + this._successInterval.getElapsedTime());
        int totalCount = this._failureInterval.getCount() + this._successInterval.getCount();
        if (totalCount == 0) {
            return -1f;
        }
        return totalElapse / totalCount;
    }

    public long getFastestGoodInvoke() {
        return this._minGoodExecTime;
    }

    public long getSlowestGoodInvoke() {
        return this._maxGoodExecTime;
    }

    public long getFastestBadInvoke() {
        return this._minBadExecTime;
    }

    public long getSlowestBadInvoke() {
        return this._maxBadExecTime;
    }

    /**
     * When only one kind of call has happened, that kind's minimum is used; with no calls at all
     * it returns the -1 sentinel of _minGoodExecTime.
     */
    public long getFastestInvoke() {
        int okCount = this._successInterval.getCount();
        int failCount = this._failureInterval.getCount();

        long tm = -1;
        if (okCount > 0 && failCount > 0) {
            tm = Math.min(this._minGoodExecTime, this._minBadExecTime);
        } else if (failCount > 0) {
            tm = this._minBadExecTime;
        } else {
            tm = this._minGoodExecTime;
        }

        return tm;
    }

    public long getSlowestInvoke() {
        int okCount = this._successInterval.getCount();
        int failCount = this._failureInterval.getCount();

        long tm = -1;
        if (okCount > 0 && failCount > 0) {
            tm = Math.max(this._maxGoodExecTime, this._maxBadExecTime);
        } else if (failCount > 0) {
            tm = this._maxBadExecTime;
        } else {
            tm = this._maxGoodExecTime;
        }

        return tm;
    }

    /**
     * Creates the list on first use; the returned list is the live field, so adding names to it
     * narrows which events count.
     */
    public List<String> getConsumerNames() {
        if (this._consumerNames == null) {
            this._consumerNames = new ArrayList<String>();
        }
        return this._consumerNames;
    }

    public void setConsumerNames(List<String> names) {
        this._consumerNames = names;
    }

    /**
     * An event whose fault is a DowntimeException marks the service as down at the response time;
     * anything else marks it up.
     */
    public void add(ServiceInvokeEvent sie) {
        boolean serviceUpNow = !(sie.getFaultReason() instanceof DowntimeException);        
        Stat sieStat = null;
        StatPool statPool = (StatPool) StatPool.getRegisteredPool();
        if (statPool == null) {
            sieStat = new Stat(sie.getResponseOutMillis(), serviceUpNow);
        } else {
            sieStat = statPool.getFromPool();
            sieStat.setServiceUp(serviceUpNow);
            sieStat.setTimestamp(sie.getResponseOutMillis());
        }
        // Uptime is folded in before the pooled Stat is handed back, because a pooled Stat may be
        // reused and changed afterwards.
        this.add(sie, sieStat);
        getServiceUptime();
        if (statPool != null) {
            statPool.returnToPool(sieStat);
        }
    }

    /**
     * Only events that pass the consumer filter change any state; the trace log runs either way.
     */
    public void add(ServiceInvokeEvent sie, Stat stat) {
        String consumerEvt = sie.getConsumerName();
        boolean includeMetric = this.isConsumerForAccumulator(consumerEvt);

        if (includeMetric) {
        	
        	// Service metadata comes from the first accepted event and is never overwritten by
        	// later ones.
        	if (this._serviceName == null) {
                this._serviceName = sie.getServiceName();
            }
        
        	if (this._serviceDisplayName == null) {
                this._serviceDisplayName = sie.getServiceDisplayName();
            }
        	
        	if (this._targetEPR == null) {
                this._targetEPR = sie.getTargetEPR();
            }
        	
            if (this._operationName == null) {
                this._operationName = sie.getOperationName();
            }
            if (this._serviceVersion == null) {
                this._serviceVersion = sie.getServiceVersion();
            }
            boolean failed = sie.isProcessingFault() || sie.isServiceFault();
            long elapseTime = sie.getTotalElapsedMillis();
            
            // Can throw IllegalArgumentException out of add if the first client details carry an
            // empty collection key.
            this.addClientDetails(sie.getClientDetails());
            
            // A negative elapsed time is logged and left out of counts and min/max, but its Stat
            // is still queued for uptime.
            if (elapseTime >= 0) {
                if (failed) {
                    this._failureInterval.add(sie.getRequestInMillis(), sie.getResponseOutMillis());
                    if (elapseTime > this._maxBadExecTime) {
                        this._maxBadExecTime = elapseTime;
                    }
                    // The extra check against zero replaces the -1 start value on the first failed
                    // call; the max check needs no such test because any elapsed time of 0 or more
                    // exceeds -1.
                    if (elapseTime < this._minBadExecTime || this._minBadExecTime < 0) {
                        this._minBadExecTime = elapseTime;
                    }
                } else {
                    this._successInterval.add(sie.getRequestInMillis(), sie.getResponseOutMillis());
                    if (elapseTime > this._maxGoodExecTime) {
                        this._maxGoodExecTime = elapseTime;
                    }
                    if (elapseTime < this._minGoodExecTime || this._minGoodExecTime < 0) {
                        this._minGoodExecTime = elapseTime;
                    }
                }
            } else {
                LOG_RES.logger().error("0200.0038",
                						new Object[] { sie.getSessionId(), sie.getServiceDisplayName(), elapseTime });
            }

            if (stat != null) {
                // keep the up/down stat for the uptime computation
                synchronized (this._statSet) {
                    this._statSet.add(stat);
                }
            }
            
        }

        if (LOG_RES.logger().isTraceEnabled()) {
            LOG_RES.logger().trace("0200.0042",
                                    new Object[] { sie.getServiceDisplayName(), sie.getSessionId(), includeMetric,
                                                  consumerEvt, this.getConsumerNames(), this.toString() });
        }

    }

    /**
     * A null or empty consumer list accepts every event, even one with no consumer name; otherwise
     * the name must be non-empty and present in the list.
     */
    public boolean isConsumerForAccumulator(String inName) {
        boolean emptyConsumersList = CollectionUtils.eitherNullOrEmpty(this._consumerNames);
        boolean nonEmptyName = CollectionUtils.neitherNullNorEmpty(inName);
        return (emptyConsumersList || (nonEmptyName && this._consumerNames.contains(inName)));
    }

    public boolean isServiceUpInitially() {
        return this._serviceUpInitially;
    }

    /**
     * Folds pending Stats first so _lastStat reflects the most recent sample.
     */
    public boolean isServiceUpNow() {
        getServiceUptime();
        boolean state;
        if (this._lastStat == null) {
            state = isServiceUpInitially();
        } else {
            state = this._lastStat.isServiceUp();
        }
        return state;
    }

    /**
     * Returns uptime as a percentage of the interval's running time, rounded up to four decimals;
     * Locale.ROOT keeps the decimal point parseable by Float.parseFloat. For example, 2000 ms up
     * out of 3000 ms gives 66.66666 and then 66.6667. Returns 0 when the interval has not run, and
     * 100 when uptime reaches the interval.
     */
    public float getAvailability() {
        float availability = 0.0F;
        long liveliness = getServiceUptime();
        long interval = getTimeInterval().getRunningTime();
        if (interval > 0) {
            if (liveliness < interval) {
                float f = (float) liveliness / (float) interval;
                availability = f * 100.0F;
                DecimalFormat df = new DecimalFormat("#.####", new DecimalFormatSymbols(Locale.ROOT));
                df.setRoundingMode(RoundingMode.CEILING);
                availability = Float.parseFloat(df.format(availability));
            } else {
                availability = 100.0F;
            }
        }

        return availability;
    }

    /**
     * Walks the queued Stats in the set's sort order, starting from _lastStat, or from the
     * interval start and the initial state. The gap before each sample counts as uptime if the
     * previous state was up. Example: start 1000 up, samples (1500 down) and (2500 up), interval
     * stopped at 4000. The loop adds 500, the tail adds 4000-2500=1500, and the method returns
     * 2000 while storing only 500.
     */
    public long getServiceUptime() {
        long lastMark = 0;
        long endOfInterval = 0;

        boolean intervalIsStillRunning = getTimeInterval().isRunning();

        boolean lastState;
        if (this._lastStat == null) {
            lastMark = getTimeInterval().getStart();
            lastState = isServiceUpInitially();
        } else {
            lastMark = this._lastStat.getTimestamp();
            lastState = this._lastStat.isServiceUp();
        }

        long endMark = 0;
        if (!intervalIsStillRunning) {
            endMark = getTimeInterval().getStop();
        }

        synchronized (this._statSet) {
            Iterator<Stat> it = this._statSet.iterator();

            Stat stat = null;
            long timeUp = 0;
            while (it.hasNext()) {
                stat = it.next();
                // Each sample is removed before the end check, so a sample past a stopped
                // interval's end is dropped without being counted.
                it.remove();
                long ts = stat.getTimestamp();

                if ((endMark > 0) && (ts > endMark)) {
                    break;
                }
                boolean upStat = stat.isServiceUp();
                if (lastState) {
                    timeUp += ts - lastMark;
                }
                lastState = upStat;
                lastMark = ts;
            }
            this._serviceUpTime += timeUp;
            // The last position and state are kept as a new Stat rather than the iterated one,
            // which may belong to the pool.
            this._lastStat = new Stat(lastMark, lastState);
        }

        // Time from the last sample to the stop of a finished interval counts only for this call's
        // result; a running interval adds no trailing time.
        if (!intervalIsStillRunning && lastState) {
            endOfInterval = endMark - lastMark;
        }

        return this._serviceUpTime + endOfInterval;
    }

    public long getLastSuccess() {
        return this._successInterval.getStop();
    }

    public long getLastFailure() {
        return this._failureInterval.getStop();
    }

    public DateRange getFailureInterval() {
        return this._failureInterval;
    }

    public DateRange getSuccessInterval() {
        return this._successInterval;
    }

    public DateRange getTimeInterval() {
        return this._timeInterval;
    }

    public String getServiceName() {
        return this._serviceName;
    }

    public void setServiceName(String serviceName) {
        this._serviceName = serviceName;
    }
    
    public void setServiceDisplayName(String serviceDisplayName) {
        this._serviceDisplayName = serviceDisplayName;
    }

    public String getServiceDisplayName() {
        return this._serviceDisplayName;
    }

    public String getServiceVersion() {
        return this._serviceVersion;
    }

    public void setServiceVersion(String version) {
        this._serviceVersion = version;
    }

    public String getOperationName() {
        return this._operationName;
    }

    public void setOperationName(String operationName) {
        this._operationName = operationName;
    }

    public String getEventSource() {
        return this._eventSource;
    }

    public void setEventSource(String eventSource) {
        this._eventSource = eventSource;
    }

    public String getCollectionKey() {
        return this._collectionKey;
    }

    /**
     * The key can be written once: a second call throws even with the same value, and an empty or
     * null key also throws.
     */
    public void setCollectionKey(String collectionKey) {
	
	if (StringUtils.isEmpty(collectionKey)) {
	    throw new IllegalArgumentException("collectionKey must not be null or empty");
	}
	
	if (this._collectionKey != null) {
	    throw new IllegalArgumentException("Cannot change a collectionKey for an Accumulator once defined.");
	}

        this._collectionKey = collectionKey;	
    }

    /**
     * The first non-null client details supply the collection key; all distinct details are then
     * collected in the set.
     */
    private void addClientDetails(ClientDetails clientDetails) {
	if (clientDetails != null) {
	    if (_collectionKey == null) {
		setCollectionKey(clientDetails.getCollectionKey());
            }    
	    this._clientDetailsSet.add(clientDetails);
	}
    }
    
    public Set<ClientDetails> getClientDetails() {
	return this._clientDetailsSet;
    }
    
    public String getTargetEPR() {
        return this._targetEPR;
    }

    public int getBreachCount() {
        return this._breachCount.get();
    }

    /**
     * Only increments; nothing in this class resets the count.
     */
    public void bumpBreachCount() {
        this._breachCount.incrementAndGet();
    }

    @Override
    public String toString() {
        // Calls getTimeInterval().getRange(), and the add trace log calls this method.
        return "/success=" + getSuccessCount() + "/fail:" + getFailureCount() + "/avg:" + getAverageSuccess()
                + getTimeInterval().getRange();
    }    
    

    /** The API's id: the service name. */
    public String getApiId() {
        return getServiceName();
    }

    /** The API's name: the service display name. */
    public String getApiName() {
        return getServiceDisplayName();
    }

    public String getApiVersion() {
        return getServiceVersion();
    }

    /** Whether the API is up as of the last time it was invoked: {@link #isServiceUpNow()}. */
    public boolean isApiUpNow() {
        return isServiceUpNow();
    }

    /** The applications of this accumulator: the consumer names. */
    public List<String> getApplicationNames() {
        return getConsumerNames();
    }
}
