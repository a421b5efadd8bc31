// Stands in for the host server's com.wm.util.UUID: makes unique ids.
package com.wm.util;

/**
 * Makes unique ids.
 */
public class UUID {

	/**
	 * Returns a new random id as 32 hex digits.
	 */
	public static String generate() {
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}
}
