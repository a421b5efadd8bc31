// Stands in for the host server's com.wm.app.b2b.server.wss.PortRegistry: the listeners web services are offered on.
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The HTTP and HTTPS listeners chosen (by key) for web services; with none chosen, all of the protocol.
 */
public class PortRegistry {

	private static volatile String[] httpKeys;

	private static volatile String[] httpsKeys;

	public static void setHttpPortKey(String[] keys) {
		httpKeys = keys;
	}

	public static void setHttpsPortKey(String[] keys) {
		httpsKeys = keys;
	}

	public static ServerListenerIf[] getHttpListener(boolean enabledOnly) {
		return select("http", httpKeys, enabledOnly);
	}

	public static ServerListenerIf[] getHttpsListener(boolean enabledOnly) {
		return select("https", httpsKeys, enabledOnly);
	}

	private static ServerListenerIf[] select(String protocol, String[] keys, boolean enabledOnly) {
		List<ServerListenerIf> chosen = new ArrayList<ServerListenerIf>();
		for (ServerListenerIf listener : ListenerAdmin.listListeners()) {
			if (protocol.equalsIgnoreCase(listener.getProtocol()) && (!enabledOnly || listener.isEnabled())
					&& (keys == null || Arrays.asList(keys).contains(listener.getKey()))) {
				chosen.add(listener);
			}
		}
		return chosen.toArray(new ServerListenerIf[chosen.size()]);
	}
}
