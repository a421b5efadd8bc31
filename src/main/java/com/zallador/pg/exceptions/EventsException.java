package com.zallador.pg.exceptions;

/**
 * This class represents the events exception.
 */
public class EventsException extends PGException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an instance of an events exception. This is just a container
	 * exception to send more specific exceptions to the caller.
	 *
	 * @param source the source
	 * @param t the t
	 * @param msg the msg
	 * @param args the args
	 */
	public EventsException(Class<?> source, Throwable t, String msg, Object[] args) {
		// Here args is a plain array, not varargs, so callers pass an array explicitly.
		super(source, t, msg, args);
	}
}
