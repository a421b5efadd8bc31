// Stands in for the host server's com.wm.util.text.Strings: string helpers.
package com.wm.util.text;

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
