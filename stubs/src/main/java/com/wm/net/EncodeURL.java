// Stands in for the host server's com.wm.net.EncodeURL: builds URL-encoded query or form text.
package com.wm.net;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds "name=value&amp;..." text from arguments, a table and a string.
 */
public class EncodeURL {

	/**
	 * Encodes the entries of args (String or String[] values), then the rows {name, value} of table, then appends
	 * the string.
	 *
	 * @param encoding the character encoding (null for UTF-8)
	 * @param encodeString true to URL-encode the string as well, false to append it as given
	 */
	public static String encode(IData args, String[][] table, String string, String encoding, boolean encodeString)
			throws UnsupportedEncodingException {
		String enc = encoding == null || encoding.length() == 0 ? "UTF-8" : encoding;
		StringBuilder text = new StringBuilder();
		if (args != null) {
			IDataCursor cursor = args.getCursor();
			if (cursor.first()) {
				do {
					Object value = cursor.getValue();
					Object[] values = value instanceof Object[] ? (Object[]) value : new Object[] { value };
					for (Object v : values) {
						append(text, cursor.getKey(), v == null ? "" : v.toString(), enc);
					}
				} while (cursor.next());
			}
			cursor.destroy();
		}
		if (table != null) {
			for (String[] row : table) {
				if (row != null && row.length > 0) {
					append(text, row[0], row.length > 1 && row[1] != null ? row[1] : "", enc);
				}
			}
		}
		if (string != null && string.length() > 0) {
			text.append(text.length() > 0 ? "&" : "").append(encodeString ? URLEncoder.encode(string, enc) : string);
		}
		return text.toString();
	}

	private static void append(StringBuilder text, String name, String value, String enc)
			throws UnsupportedEncodingException {
		text.append(text.length() > 0 ? "&" : "").append(URLEncoder.encode(name, enc)).append('=')
				.append(URLEncoder.encode(value, enc));
	}
}
