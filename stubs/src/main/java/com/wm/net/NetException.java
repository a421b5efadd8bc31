// Stands in for the host server's com.wm.net.NetException: an HTTP call answered with an error status.
package com.wm.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * Thrown when a server answers with an error status; carries the body of the error response.
 */
public class NetException extends IOException {

	private static final long serialVersionUID = 1L;

	private final transient InputStream responseInputStream;

	public NetException(String message, InputStream responseInputStream) {
		super(message);
		this.responseInputStream = responseInputStream;
	}

	/**
	 * Returns the body of the error response, or null.
	 */
	public InputStream getResponseInputStream() {
		return responseInputStream;
	}
}
