// Stands in for the host server's com.wm.net.TransparentAuthHandler: an authentication handler that passes the challenge on to the caller's client.
package com.wm.net;

/**
 * An authentication handler that gets its answer from the client of the current call.
 */
public interface TransparentAuthHandler extends AuthenticationHandler {
}
