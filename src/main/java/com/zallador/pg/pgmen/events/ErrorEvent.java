/*
 * Error event built from a ServiceInvokeEvent, adding an error source and the throwable that
 * caused it.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

public class ErrorEvent extends DCEvent {

	private static final long serialVersionUID = 1L;
	protected String _errorSource = null;
	protected Throwable _problem = null;

	public ErrorEvent(ServiceInvokeEvent sie) {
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
	 * Also replaces the description with the throwable's localized message, or with its toString
	 * when that message is null; passing null clears the problem but keeps the old description.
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
