// Stands in for the host server's com.wm.app.b2b.server.ListenerAdmin: the listeners the server runs.
package com.wm.app.b2b.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners the server runs; the first one added is the primary one.
 */
public class ListenerAdmin {

	private static final List<ServerListenerIf> LISTENERS = new CopyOnWriteArrayList<ServerListenerIf>();

	public static void addListener(ServerListenerIf listener) {
		LISTENERS.add(listener);
	}

	public static void removeListener(ServerListenerIf listener) {
		LISTENERS.remove(listener);
	}

	public static ServerListenerIf[] listListeners() {
		return LISTENERS.toArray(new ServerListenerIf[0]);
	}

	public static ServerListenerIf getPrimaryListener() {
		return LISTENERS.isEmpty() ? null : LISTENERS.get(0);
	}
}
