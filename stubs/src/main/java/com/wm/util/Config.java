// Stands in for the host server's com.wm.util.Config: the server's settings, read from system properties.
package com.wm.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The server's settings ("watt.*"), read from the system properties.
 */
public class Config {

	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	public static String getProperty(String defaultValue, String key) {
		return System.getProperty(key, defaultValue);
	}

	public static boolean getBooleanProperty(boolean defaultValue, String key) {
		String value = System.getProperty(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	public static InetAddress getLocalHost() throws UnknownHostException {
		return InetAddress.getLocalHost();
	}
}
