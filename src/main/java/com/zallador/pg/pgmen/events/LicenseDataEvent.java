package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.collectors.Accumulator;

/**
 *	API abstraction object for conveying the data recieved from 
 *	gateway to the accumulators.
 */

public class LicenseDataEvent extends DCEvent {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps a reference to the same Accumulator handed to the superclass, so getAccumulator can
	 * return it with its own type.
	 */
	protected Accumulator _acc = null;
	
	public LicenseDataEvent(Accumulator acc) {
		super(acc);
		_acc = acc;
	}
	
	@Override
	public EventType getEventType() {
		return EventType.LicenseData;
	}

	/**
	 *	Returns the Accumulator object represented by this API Event.
	 *
	 *  @return Accumulator  Accumulator object.
	 */
	public Accumulator getAccumulator() {
		return _acc;
	}
}
