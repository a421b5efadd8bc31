package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.util.DateRange;

import java.io.Serializable;

/**
 * Wrapper class to provide methods to retrieve the service level statistics, with the response time
 * aggregates taken either including or excluding the failed calls.  In generating the statistics from
 * the Accumulator, this wrapper also normalizes the inputs.
 * <p> 
 */
public class MetricsInfoWrapper implements Serializable {

	private final static long serialVersionUID = 1;

	protected String _serviceKey = null;
	protected String _serviceBindingKey = null;
	protected String _serviceName = null;
	protected String _serviceVersion = null;
	protected String _operation = null;
	protected DateRange _timeInterval = null;

	protected int _successServiceCalls = 0;
	protected int _failedServiceCalls = 0;

	protected String _avgResponseTime = null;
	protected String _minResponseTime = null;
	protected String _maxResponseTime = null;

	protected boolean _liveliness = false;
	protected float _availability = 0F;

	protected boolean _includeFaults = false;


    /**
     * Leaves the response aggregates null. The avg and min getters then return "" and the max
     * getter returns null.
     */
    public MetricsInfoWrapper() {}

	/**
	 * Constructor using accumulator to obtain the metrics.
	 * <p>
	 * @param pdEvent	PerfDataEvent with defining information including the Accumulator data
	 * @param includeFaultsInAggs		whether failed calls are included in the response time aggregates
	 */
	MetricsInfoWrapper(PerfDataEvent pdEvent, boolean includeFaultsInAggs) {
		// Set first, because nothingToReport below reads the flag back through getIncludeFaults().
		setIncludeFaults(includeFaultsInAggs);
		// next step will be to select the proper time set: with or without failures.  Must ensure that
		//	there are good invoke aggregates if you're only adding in good invokes (otherwise, description will be divide by 0)
		Accumulator acc = pdEvent.getAccumulator();
		setSuccessServiceCalls(acc.getSuccessCount());
		setFailedServiceCalls(acc.getFailureCount());
		// if there are no calls to aggregate over (total calls when including faults, otherwise good calls),
		//	the aggregates must specifically be set to None.
		int totalServiceCalls = getSuccessServiceCalls() + getFailedServiceCalls();
		// Which count has to be non-zero depends on the mode. For example, 0 good calls and 3
		// failed calls gives no aggregates when faults are excluded, but does give them when
		// faults are included.
		boolean noAggs = nothingToReport(getIncludeFaults(), totalServiceCalls, getSuccessServiceCalls());
		if (noAggs) {
			// With nothing to aggregate over, all three aggregates become "0" rather than null or
			// an empty string. This keeps the Accumulator's good-invoke aggregates from being read
			// when they would be a divide by 0.
			setResponseAggregatesNone();
		} else if (includeFaultsInAggs) {
			setResponseAggregatesWithFailures(acc);
		} else {
			setResponseAggregatesNoFailures(acc);
		}
	}

	// if counts are zero, that means nothing to report
	private boolean nothingToReport(boolean inIncludeFaults, int inTotalCalls, int inGoodCalls) {
		// Including faults: report only when the total is non-zero. Excluding faults: report only
		// when the good-call count is non-zero.
		boolean retFlag = ((inIncludeFaults && inTotalCalls == 0) || (!inIncludeFaults && inGoodCalls == 0));
		return retFlag;
	}

	private void setResponseAggregatesNone() {
		_avgResponseTime = "0"; _minResponseTime = "0"; _maxResponseTime = "0";
	}

	private void setResponseAggregatesWithFailures(Accumulator inAccum) {
		// Aggregates taken over every call, failed ones included.
		_avgResponseTime = String.valueOf(inAccum.getCombinedAverage());
		_minResponseTime = String.valueOf(inAccum.getFastestInvoke());
		_maxResponseTime = String.valueOf(inAccum.getSlowestInvoke());
	}

	private void setResponseAggregatesNoFailures(Accumulator inAccum) {
		// Aggregates taken over the successful calls only.
		_avgResponseTime = String.valueOf(inAccum.getAverageSuccess());
		_minResponseTime = String.valueOf(inAccum.getFastestGoodInvoke());
		_maxResponseTime = String.valueOf(inAccum.getSlowestGoodInvoke());
	}

	public int getSuccessServiceCalls() { return _successServiceCalls; }
	public void setSuccessServiceCalls(int serviceCalls) { _successServiceCalls = serviceCalls; }

	public int getFailedServiceCalls() { return _failedServiceCalls; }
	public void setFailedServiceCalls(int serviceCalls) { _failedServiceCalls = serviceCalls; }

	public String getAvgResponseTime() {
        // A null value is replaced by "" in the field itself, so later reads also see "".
        if (_avgResponseTime == null) {
            _avgResponseTime = "";
        }
        return _avgResponseTime;
    }
    public void setAvgResponseTime(String responseTime) {
        this._avgResponseTime = responseTime;
    }

	public String getMinResponseTime() {
        if (_minResponseTime == null) {
            _minResponseTime = "";
        }
        return _minResponseTime;
    }
    public void setMinResponseTime(String responseTime) {
        this._minResponseTime = responseTime;
    }

	/**
	 * Unlike the avg and min getters, this returns the field as is, so it can be null.
	 */
	public String getMaxResponseTime() { return _maxResponseTime; }
    public void setMaxResponseTime(String responseTime) {
		if (_maxResponseTime == null) {
			_maxResponseTime = "";
		}
        _maxResponseTime = responseTime;
    }

    public float getAvailability() { return _availability; }
    public void setAvailability(float availability) { _availability = availability; }

    public boolean getServiceLiveliness() {	return _liveliness; }
	public void setServiceLiveliness(boolean liveliness) { _liveliness = liveliness; }

	/** Sums successful and failed calls. */
	public int getTotalServiceCalls() { return getSuccessServiceCalls() + getFailedServiceCalls(); }

    // service metadata
    public String getServiceKey() {	return _serviceKey; }
    public void setServiceKey(String key) { _serviceKey = key; }

	public String getServiceBindingKey() { return _serviceBindingKey; }
    public void setServiceBindingKey(String bindingKey) { this._serviceBindingKey = bindingKey; }

	public String getServiceName() { return _serviceName; }
	public void setServiceName(String name) { _serviceName = name; }

    public String getServiceVersion() {	return _serviceVersion;	}
	public void setServiceVersion(String version) {	_serviceVersion = version; }

    public String getOperation() { return _operation; }
    public void setOperation(String op) { _operation = op; }

    public DateRange getTimeInterval() { return _timeInterval; }
    public void setTimeInterval(DateRange dr) {  _timeInterval = dr; }

	public boolean getIncludeFaults() { return _includeFaults; }
	public void setIncludeFaults(boolean inFlag) { _includeFaults = inFlag; }

	public static long getSerialVersionUID() {	return serialVersionUID; }

	/**
	 * Lineage-B name of setServiceKey: the API id is the service key.
	 */
	public void setApiId(String key) { _serviceKey = key; }

	/**
	 * Lineage-B name of setServiceName: the API name is the service name.
	 */
	public void setApiName(String name) { _serviceName = name; }
}
