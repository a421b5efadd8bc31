// Stands in for the host server's com.wm.util.JournalLogger: the server log's registry of components.
package com.wm.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the components that log to the server log: id, label and message bundle.
 */
public class JournalLogger {

	private static final Map<String, String[]> COMPONENTS = new ConcurrentHashMap<String, String[]>();

	public static void registerComponent(String id, String label, String bundle) {
		COMPONENTS.put(id, new String[] { label, bundle });
	}

	/**
	 * Returns {label, bundle} of a registered component, or null.
	 */
	public static String[] getComponent(String id) {
		return id == null ? null : COMPONENTS.get(id);
	}
}
