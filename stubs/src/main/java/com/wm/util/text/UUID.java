// Stands in for the host server's com.wm.util.text.UUID: makes unique ids.
package com.wm.util.text;

/**
 * Makes unique ids.
 */
public class UUID {

	/**
	 * Returns a new random id in the usual form with hyphens.
	 */
	public static String generate2() {
		return java.util.UUID.randomUUID().toString();
	}
}
