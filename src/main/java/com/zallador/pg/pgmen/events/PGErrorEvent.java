/*
 * Error event built from a ServiceInvokeEvent that carries a correlation ID and user agent besides
 * the error source and cause. Those two are set only through their setters, since the constructor
 * copies nothing into them.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

public class PGErrorEvent extends DCEvent {

	private static final long serialVersionUID = 1L;
	protected String _errorSource = null;
	protected Throwable _problem = null;
	protected String correlationID;
	protected String userAgent;
	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getCorrelationID() {
		return correlationID;
	}

	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}

	/**
	 * Returns the same field as the inherited getter, which the base constructor fills from the
	 * ServiceInvokeEvent.
	 */
	@Override	public String getResponseCode() {
		return _responseCode;
	}

	public PGErrorEvent(ServiceInvokeEvent sie) {
		super(sie);
	}

	@Override
	public EventType getEventType() {
		return EventType.Error;
	}

	/**
	 * Error source
	 */
	public String getErrorSource() {
		return _errorSource;
	}

	public void setErrorSource(String inSource) {
		_errorSource = inSource;
	}

	public Throwable getProblem() {
		return _problem;
	}

	/**
	 * A non-null throwable overwrites the description with its localized message, falling back to
	 * toString when that message is null; null leaves the description untouched.
	 */
	public void setProblem(Throwable inExcept) {
		_problem = inExcept;
		if (_problem != null) {
			String msg = _problem.getLocalizedMessage();

			String newDesc = (msg == null) ? _problem.toString() : msg;
			setDescription(newDesc);
		}
	}
}
