// Stands in for the host server's com.wm.app.b2b.server.AccessException: access to a resource was refused.
package com.wm.app.b2b.server;

/**
 * Thrown when a user may not access a resource.
 */
public class AccessException extends Exception {

	private static final long serialVersionUID = 1L;

	public AccessException(String message) {
		super(message);
	}
}
