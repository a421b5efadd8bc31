// Stands in for the host server's com.wm.net.AuthenticationHandlerFactory: makes authentication handlers.
package com.wm.net;

/**
 * Makes the handlers for one kind of authentication challenge.
 */
public interface AuthenticationHandlerFactory {

	boolean canProcess(String authHeader);

	/** Higher weights are asked first. */
	int getWeight();

	String getName();

	AuthenticationHandler create();
}
