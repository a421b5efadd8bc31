// Stands in for the host server's com.wm.util.ServerException: a server-side failure.
package com.wm.util;

/**
 * Thrown when the server cannot carry out a request.
 */
public class ServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServerException(String message) {
		super(message);
	}

	public ServerException(Throwable cause) {
		super(cause == null ? null : cause.toString(), cause);
	}
}
