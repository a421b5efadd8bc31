package com.zallador.pg.pgmen.events;

import java.util.Calendar;

/**
 * A lightweight holder value for GW lifecycle events.
 *
 */
public class PGLifeCycleEvent extends DCEvent {
	/**
	 * LifeCycle application states.
	 *
	 */
	public static enum State {
		STARTED,
		STOPPED
	}
	/**
	 * The state is stored exactly as given; a null state is not rejected.
	 */
	protected State myState; 
	private static final long serialVersionUID = 1L;

	/**
	 * Class constructor
	 * @param inState - lifecyle event state
	 */
	public PGLifeCycleEvent(final State inState) {
		super();
		myState = inState;
		// The timestamp records when this object was built, in the default time zone.
		_timestamp = Calendar.getInstance();
	}
	
	/**
	 * Returns event type.
	 * 
	 * @see com.zallador.pg.pgmen.events.DCEvent#getEventType()
	 * @return EventType
	 */
	@Override
	public EventType getEventType() {
		return EventType.Lifecycle;
	}
	/**
	 * Returns event's lifecycle state 
	 * @return PGLifeCycleEvent.State
	 */
	public State getLifeCycleState() {
		return myState;
	}
}
