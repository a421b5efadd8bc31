// Stands in for the host server's com.wm.util.Strings: string helpers.
package com.wm.util;

/**
 * String helpers.
 */
public class Strings {

	/**
	 * True for null and "".
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
