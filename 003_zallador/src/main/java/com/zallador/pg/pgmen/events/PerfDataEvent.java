package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.collectors.Accumulator;

public class PerfDataEvent extends DCEvent {
	
	private static final long serialVersionUID = 1L;
	
	/** internal reference to the accumulator object */
	protected Accumulator _acc = null;

	/**
	 * @return the eventType
	 */
	@Override
	public EventType getEventType() {
		return EventType.PerformanceData;
	}

	/**
	 * @param inAcc accumulator holding the performance data values
	 */
	public PerfDataEvent(Accumulator inAcc) {
		super(inAcc);
		// The same accumulator goes to the superclass and is kept here. MetricsInfoWrapper reads
		// its counts through getAccumulator().
		_acc = inAcc;
	}
	
	/**
	 * @return the accumulator object with performance data values
	 */
	public Accumulator getAccumulator() {
		return _acc;
	}
}
