// Stands in for the host server's com.wm.app.b2b.server.auth.jaas.ConfigFileUtil: the server's JAAS login entries.
package com.wm.app.b2b.server.auth.jaas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the JAAS login configuration entries added by name.
 */
public class ConfigFileUtil {

	private static final Map<String, String> ENTRIES = new ConcurrentHashMap<String, String>();

	public static void addToConfigFile(String loginContext, String entries) {
		ENTRIES.put(loginContext, entries);
	}

	public static String getEntries(String loginContext) {
		return ENTRIES.get(loginContext);
	}
}
