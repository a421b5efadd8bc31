package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

/**
 * Policy violation events that notifies the consumer of their offense.
 */
public class PolicyViolationEvent extends DCEvent {
	
	/*
	 * (non-Javadoc)
	 * serialVersionUID is used to match sender/receiver instances of serializable classes.
	 * Change this value only when there is a break in backward compatibility.
	 */ 
	private static final long serialVersionUID = 1L;
	/**
	 * The constructor never sets this, so it stays null until setAlertSource is called.
	 */
	protected String _alertSource = null;

	/**
	 * @return EventType.PolicyViolation.
	 */
	@Override
	public EventType getEventType() {
		return EventType.PolicyViolation;
	}
	
	/**
	 * The alert type is fixed for this class and does not depend on the invoke event's content.
	 */
	public AlertType getAlertType() {
		return AlertType.PolicyViolation;
	}

	/**
	 * 
	 * @param sie getting data for the event from here, this reference itself not to be stored
	 */
	public PolicyViolationEvent(ServiceInvokeEvent sie) {
		super(sie);
	}
	
	/**
	 * @return the alertSource
	 */
	public String getAlertSource() {
		return _alertSource;
	}

	/**
	 * @param inSource the alertSource to set
	 */
	public void setAlertSource(String inSource) {
		_alertSource = inSource;
	}


}
