/*
 * Turns performance-data events into MetricsInfoWrapper objects for the METRICS destination. It
 * copies the interval, service identity, availability and liveliness from the event and its
 * accumulator. Any other event type is logged and rejected with PgMenException.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class MetricInfoFormatter extends BaseEventFormatter implements IEventFormatter {

	public static final String METRICS_FORMATTER_BEAN_NAME = "MetricsFormatter";

	/**
	 * Passed to the wrapper's constructor on each format call; it stays false unless
	 * setIncludeFaults is called.
	 */
	protected boolean _includeFaults = false;

	public MetricInfoFormatter() {
		super(DestinationConfigType.METRICS, EventType.PerformanceData);
	}

	public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
		MetricsInfoWrapper miw = null;
		if (inEvent instanceof PerfDataEvent) {
			PerfDataEvent pdEvt = (PerfDataEvent) inEvent;
			miw = new MetricsInfoWrapper(pdEvt, isIncludeFaults());
			// Accumulator values are read at format time, so the wrapper holds the accumulator's
			// state as of that call.
			miw.setTimeInterval(pdEvt.getAccumulator().getTimeInterval());
			miw.setServiceName(pdEvt.getServiceName());
			miw.setServiceVersion(pdEvt.getServiceVersion());
			miw.setServiceKey(pdEvt.getServiceKey());
			miw.setAvailability(pdEvt.getAccumulator().getAvailability());
			miw.setServiceLiveliness(pdEvt.getAccumulator().isServiceUpNow());
		} else {
			final Object[] params = new Object[]{ this.getClass().getName(), inEvent.getClass().getName() };
			LOG_RES.logger().error("0205.0017", params);
			throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
		}
		return miw;
	}

	public boolean isIncludeFaults() {
		return _includeFaults;
	}

	public void setIncludeFaults(boolean includeFaults) {
		_includeFaults = includeFaults;
	}
}
