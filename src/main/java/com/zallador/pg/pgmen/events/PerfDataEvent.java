package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.collectors.Accumulator;

/**
 * Extending only to implement a bit more functionality on performance data attributes.
 */
public class PerfDataEvent extends DCEvent {

	private final static long serialVersionUID = 1;
	/**
	 * Kept so that getAccumulator can hand the counts and aggregates to MetricsInfoWrapper.
	 */
	protected Accumulator _acc = null;

	@Override
	public EventType getEventType() {
		return EventType.PerformanceData;
	}

	public PerfDataEvent(Accumulator acc) {
		super(acc);
		_acc = acc;
	}


	/**
	 * The accumulator built by the implementing collection.
	 * @return	the accumulator this event was created from
	 */
	public Accumulator getAccumulator() { return _acc; }

	/**
	 * Adds nothing beyond the superclass initialisation.
	 */
	@Override
	protected void init(Accumulator acc) {
        super.init(acc);
    }
}
