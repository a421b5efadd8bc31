// Stand-in for the maker's shared component utilities (com.webmethods.sc.StringUtils); hands on to
// Apache Commons Lang.
package com.webmethods.sc;

/**
 * String checks.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return org.apache.commons.lang3.StringUtils.isEmpty(s);
	}

	/** True for a string of at least one character. */
	public static boolean isNotEmpty(String s) {
		return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
	}

	/** True for null, "" or white space only. */
	public static boolean isBlank(String s) {
		return org.apache.commons.lang3.StringUtils.isBlank(s);
	}
}
