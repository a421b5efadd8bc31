// Stands in for the host server's com.wm.lang.ns.NSException: a namespace failure.
package com.wm.lang.ns;

/**
 * Thrown when a namespace node cannot be read or written.
 */
public class NSException extends Exception {

	private static final long serialVersionUID = 1L;

	public NSException(String message) {
		super(message);
	}
}
