/*
 * Reads an accumulator's metrics once, at construction, into a map keyed by reading type for
 * context based policy rules. Readings without a usable value are left out of the map, and the
 * getters then report them as null or as the text "null".
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.policy.config.ReadingType;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * Provides the metric values of an accumulator, keyed by {@link ReadingType}, to context based policy rules.
 *
 */
public class PolicyRuleContext {

	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
	        .getLoggingResources(PolicyRuleContext.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);

	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	protected Accumulator _acc = null;
	/**
	 * Filled only in the constructor; a missing key means that reading had no usable value.
	 */
	Map<ReadingType, Serializable> _valueMap = null;

	/**
	 * Basic class constructor with an Accumulator providing the values.
	 */
	public PolicyRuleContext(final Accumulator acc) {
		_valueMap = new EnumMap<ReadingType, Serializable>(ReadingType.class);
		_acc = acc;
		// Availability is recorded only once the accumulator's time interval has stopped running.
		if (!_acc.getTimeInterval().isRunning()) {
			_valueMap.put(ReadingType.AVAILABILITY, _acc.getAvailability());
		}
		float averageSuccess = _acc.getAverageSuccess();
		// A negative average is treated as no data and left out; zero is kept.
		if (averageSuccess >= 0.0f) {
			_valueMap.put(ReadingType.AVGRESPONSETIME, averageSuccess);
		}
		long slowestGoodInvoke = _acc.getSlowestGoodInvoke();
		// Zero or negative response times are left out of the map.
		if (slowestGoodInvoke > 0) {
			_valueMap.put(ReadingType.MAXRESPONSETIME, slowestGoodInvoke);
		}
		long fastestGoodInvoke = _acc.getFastestGoodInvoke();
		if (fastestGoodInvoke > 0) {
			_valueMap.put(ReadingType.MINRESPONSETIME, fastestGoodInvoke);
		}
		int failureCount = _acc.getFailureCount();
		_valueMap.put(ReadingType.FAULTCOUNT, failureCount);
		int successCount = _acc.getSuccessCount();
		_valueMap.put(ReadingType.SUCCESSCOUNT, successCount);
		// Derived from the two counts; for example, 7 successes and 3 failures give 10.
		_valueMap.put(ReadingType.REQUESTCOUNT, successCount + failureCount);
	}

	protected String getBundleName() {
		return LOG_RES.bundleName();
	}

	public Number getNumericValue(final ReadingType reading) {
		// Returns null for an omitted reading; a stored value that is not a Number makes the cast
		// throw ClassCastException.
		return (Number)_valueMap.get(reading);
	}

	public boolean getBooleanValue(final ReadingType reading) {
		throw new UnsupportedOperationException("not implemented yet...");
	}

	public String getValue(final ReadingType reading) {
		Serializable sObj = _valueMap.get(reading);
		// An omitted reading gives the four-character string "null", not a null reference.
		return sObj == null ? "null" : sObj.toString();
	}
}
