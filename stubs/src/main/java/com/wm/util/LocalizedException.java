// Stands in for the host server's com.wm.util.LocalizedException: an exception that wraps a cause.
package com.wm.util;

/**
 * An exception carrying the cause it was made from.
 */
public class LocalizedException extends Exception {

	private static final long serialVersionUID = 1L;

	public LocalizedException(String message) {
		super(message);
	}

	public LocalizedException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
