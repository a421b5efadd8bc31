// Stands in for the host server's com.wm.app.b2b.server.HTTPHandler: handles the HTTP requests of one directive.
package com.wm.app.b2b.server;

import java.io.IOException;

/**
 * Handles the HTTP requests whose path starts with the directive it is registered for.
 */
public interface HTTPHandler {

	/**
	 * Handles the request and fills the response of the state.
	 *
	 * @return true when the request was handled
	 */
	boolean process(ProtocolState state) throws IOException, AccessException;
}
