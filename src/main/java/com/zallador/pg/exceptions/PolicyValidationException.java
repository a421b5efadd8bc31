package com.zallador.pg.exceptions;

/**
 * A checked exception with plain messages, independent of PGException. No message ID or bundle
 * lookup is involved.
 */
public class PolicyValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	
	/**
	 * Creates an instance of an exception.
	 *
	 * @param message the message
	 */
	public PolicyValidationException(String message) {
		super(message);
	}

	/**
	 * Creates an instance of an exception.
	 *
	 * @param cause the cause
	 */
	public PolicyValidationException(Throwable cause) {
		super(cause);
	}

	/**
	 * Creates an instance of an exception.
	 *
	 * @param message the message
	 * @param cause the cause
	 */
	public PolicyValidationException(String message, Throwable cause) {
		super(message, cause);
	}
}
