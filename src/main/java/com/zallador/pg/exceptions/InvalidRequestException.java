package com.zallador.pg.exceptions;

/**
 * This class represents the invalid request exception.
 */
public class InvalidRequestException extends Exception {
	/**
	 * A checked exception carrying a plain message, outside the PGException hierarchy.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an instance of an exception.
	 *
	 * @param msg the msg
	 */
	public InvalidRequestException(String msg) {
		super(msg);
	}
}
