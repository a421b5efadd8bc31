/*
 * Null-tolerant string helpers: slash trimming, where null becomes empty and "//a/b/" gives "a/b",
 * plus an emptiness test.
 */
package com.zallador.pg.utils;

public class Strings {
	public static String cutLeadingAndTrailingSlashes(String s) {
		if (s == null)
			s = "";
		while (s.startsWith("/"))
			s = s.substring(1);
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
