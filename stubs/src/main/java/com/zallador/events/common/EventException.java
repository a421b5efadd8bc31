/*
 * Stand-in for the host event bus's (Digital Event Services) event exception.
 */
package com.zallador.events.common;

public class EventException extends Exception {

	private static final long serialVersionUID = 1L;

	public EventException(String message) {
		super(message);
	}
}
