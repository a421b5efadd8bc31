// Stands in for the host server's com.wm.data.ValuesEmulator: keyed reads on an IData.
package com.wm.data;

/**
 * Reads the first entry with a key from an {@link IData}.
 */
public class ValuesEmulator {

	public static Object get(IData data, String key) {
		if (data == null) {
			return null;
		}
		IDataCursor cursor = data.getCursor();
		try {
			return cursor.first(key) ? cursor.getValue() : null;
		} finally {
			cursor.destroy();
		}
	}

	public static String getString(IData data, String key) {
		Object value = get(data, key);
		return value == null || value instanceof String ? (String) value : value.toString();
	}
}
