package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.util.DateRange;

import java.io.Serializable;

/**
 * A set of property values that represent a metrics value between a provider API and an given consumer.
 * Each metrics has a clearly defined time interval.
 * This is a serializable object and can be used to persist instances of the metrics summary to a data store.
 */
public final class MetricsInfoWrapper implements Serializable {
	/*
	 * (non-Javadoc)
	 * serialVersionUID is used to match sender/receiver instances of serializable classes.
	 * Change this value only when there is a break in backward compatibility.
	 */ 
	private static final long serialVersionUID = 1L;
	protected String _apiId = null;
	protected String _serviceBindingKey = null;
	protected String _apiName = null;
	protected String _serviceVersion = null;
	protected String _operation = null;
	protected DateRange _timeInterval = null;
	protected int _successServiceCalls = 0;
	protected int _failedServiceCalls = 0;
	protected String _avgResponseTime = null;
	protected String _minResponseTime = null;
	protected String _maxResponseTime = null;
	protected boolean _liveliness = false;
	protected int _availability = 0;
	protected boolean _includeFaults = false;


	
	/**
	 * Leaves the response times null; their getters then turn null into "" on first read.
	 */
	public MetricsInfoWrapper() {
		super();
	}

	/**
	 * 
	 * @param pdEvent
	 */
	MetricsInfoWrapper(PerfDataEvent pdEvent, boolean includeFaultsInAggs) {
		// The flag must be stored before nothingToReport reads it through getIncludeFaults();
		// moving this line later would make that check always see false.
		_includeFaults = includeFaultsInAggs;
		Accumulator acc = pdEvent.getAccumulator();
		setSuccessServiceCalls(acc.getSuccessCount());
		setFailedServiceCalls(acc.getFailureCount());
		// Recomputed from the two counts just set. Int addition wraps if their sum passes
		// Integer.MAX_VALUE.
		int totalServiceCalls = getSuccessServiceCalls() + getFailedServiceCalls();
		boolean noAggs =  nothingToReport(getIncludeFaults(), totalServiceCalls, getSuccessServiceCalls());

		// Example: 0 good and 3 failed calls gives "0" aggregates when faults are excluded, but
		// the combined figures when faults are included.
		if(noAggs) { //0 success calls AND no failure calls  ||  0 success calls and exclude faults
			setResponseAggregatesNone();
		} else if(includeFaultsInAggs) {
			setResponseAggregatesWithFailures(acc);
		} else {
			setResponseAggregatesNoFailures(acc);
		}
	}

	/**
	 * True when there is nothing to aggregate. With faults included, that means no calls at all.
	 * With faults excluded, it means no successful calls.
	 */
	private boolean nothingToReport(boolean inIncludeFaults, int inTotalCalls, int inGoodCalls) {
		return (inIncludeFaults && (inTotalCalls == 0)) || (inIncludeFaults == false && inGoodCalls == 0);
		
	}

	/**
	 * Stores "0" rather than null, so the getters return "0" here, not "".
	 */
	private void setResponseAggregatesNone() {
		//No aggregates to report.  Report of all calls have failed, so there were no good calls
		_avgResponseTime = "0";
		_minResponseTime = "0";
		_maxResponseTime = "0";
	}

	
	/**
	 * Uses figures that cover failed calls as well as successful ones.
	 */
	private void setResponseAggregatesWithFailures(Accumulator inAccum) {
		_avgResponseTime = String.valueOf(inAccum.getCombinedAverage());
		_minResponseTime = String.valueOf(inAccum.getFastestInvoke());
		_maxResponseTime = String.valueOf(inAccum.getSlowestInvoke());
	}
	
	/**
	 * Uses figures from successful calls only.
	 */
	private void setResponseAggregatesNoFailures(Accumulator inAccum) {
		_avgResponseTime = String.valueOf(inAccum.getAverageSuccess());
		_minResponseTime = String.valueOf(inAccum.getFastestGoodInvoke());
		_maxResponseTime = String.valueOf(inAccum.getSlowestGoodInvoke());
	}

/**
 * @return the successServiceCalls
 */
public int getSuccessServiceCalls() {
	return _successServiceCalls;
}
/**
 * @param serviceCalls the successServiceCalls to set
 */
public void setSuccessServiceCalls(int serviceCalls) {
	_successServiceCalls = serviceCalls;
}
/**
 * @return the failedServiceCalls
 */
public int getFailedServiceCalls() {
	return _failedServiceCalls;
}
/**
 * @param serviceCalls the failedServiceCalls to set
 */
public void setFailedServiceCalls(int serviceCalls) {
	_failedServiceCalls = serviceCalls;
}
/**
 * @return the avgResponseTime
 */
public String getAvgResponseTime() {
	// Replaces null with "" and keeps it, so the field is non-null after the first read.
	if(_avgResponseTime == null)
		_avgResponseTime = ""; // Avoid NPE in consuming apps
	return _avgResponseTime;
}
/**
 * @param responseTime the avgResponseTime to set
 */
public void setAvgResponseTime(String responseTime) {
	_avgResponseTime = responseTime;
}
/**
 * @return the minResponseTime
 */
public String getMinResponseTime() {
	if(_minResponseTime == null)
		_minResponseTime = ""; // Avoid NPE in consuming apps
	return _minResponseTime;
}
/**
 * @param responseTime the minResponseTime to set
 */
public void setMinResponseTime(String responseTime) {
	_minResponseTime = responseTime;
}
/**
 * @return the maxResponseTime
 */
public String getMaxResponseTime() {
	if(_maxResponseTime == null)
		_maxResponseTime = ""; // Avoid NPE in consuming apps
	return _maxResponseTime;
}
/**
 * @param responseTime the maxResponseTime to set
 */
public void setMaxResponseTime(String responseTime) {
	_maxResponseTime = responseTime;
}
/**
 * @return the availability
 */
public int getAvailability() {
	return _availability;
}
/**
 * @param availability the availability to set
 */
public void setAvailability(int availability) {
	_availability = availability;
}
/**
 * @return the liveliness
 */
public boolean getServiceLiveliness() {
	return _liveliness;
}
/**
 * @param liveliness the liveliness to set
 */
public void setServiceLiveliness(boolean liveliness) {
	_liveliness = liveliness;
}

/**
 * 
 * @return The total of all calls, successful and failed.
 */
public int getTotalServiceCalls() {
		// Summed on every call, so it follows later setter calls.
		return getSuccessServiceCalls() + getFailedServiceCalls();
}


/**
 * @return the apiId
 */
public String getApiId() {
	return _apiId;
}
/**
 * @param key the apiId to set
 */
public void setApiId(String key) {
	_apiId = key;
}

/**
 * @return the serviceBindingKey
 */
public String getServiceBindingKey() {
	return _serviceBindingKey;
}
/**
 * @param bindingKey the _serviceBindingKey to set
 */
public void setServiceBindingKey(String bindingKey) {
	_serviceBindingKey = bindingKey;
}

/**
 * @return the apiName
 */
public String getApiName() {
	return _apiName;
}

/**
 * @param name the apiName to set
 */
public void setApiName(String name) {
	_apiName = name;
}

/**
 * @return the serviceVersion
 */
public String getServiceVersion() {
	return _serviceVersion;
}
/**
 * @param version the serviceVersion to set
 */
public void setServiceVersion(String version) {
	_serviceVersion = version;
}
/**
 * @return the operation
 */
public String getOperation() {
	return _operation;
}
/**
 * @param _operation the operation to set
 */
public void setOperation(String _operation) {
	this._operation = _operation;
}
/**
 * @return the timeInterval
 */
public DateRange getTimeInterval() {
	return _timeInterval;
}
/**
 * @param interval the timeInterval to set
 */
public void setTimeInterval(DateRange interval) {
	_timeInterval = interval;
}

public boolean getIncludeFaults() {
	return _includeFaults;
}

/**
 *  Optional: by default the response summary excludes failures.
 *  NOTE:  If this value is changed from the default, it must be set before the response summary fields are retrieved
 *  otherwise they will not reflect the specified setting.
 * @param inFlag
 */
public void setIncludeFaults(boolean inFlag) {
	// Only the flag changes. Response times already computed by the event constructor stay as they
	// are.
	_includeFaults = inFlag;
}


/**
 * @return the serialversionuid
 */
public static long getSerialVersionUID() {
	return serialVersionUID;
}

}
