// Stands in for the host server's com.wm.app.b2b.server.ServerListenerIf: a port the server listens on.
package com.wm.app.b2b.server;

import com.wm.util.Values;

/**
 * A port the server listens on.
 */
public interface ServerListenerIf {

	/** A key naming the listener, e.g. "HTTPListener@5555". */
	String getKey();

	int getPort();

	/** "http" or "https". */
	String getProtocol();

	boolean isEnabled();

	/** Settings of the listener, e.g. "proxyHost". */
	Values getProperties();
}
