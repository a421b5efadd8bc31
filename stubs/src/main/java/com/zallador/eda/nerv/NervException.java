/*
 * Stand-in for the host event bus's (EDA) exception.
 */
package com.zallador.eda.nerv;

public class NervException extends Exception {

	private static final long serialVersionUID = 1L;

	public NervException(String message, Throwable cause) {
		super(message, cause);
	}
}
