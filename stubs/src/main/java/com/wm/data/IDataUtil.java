// Stands in for the host server's com.wm.data.IDataUtil: typed getters and setters over an IDataCursor.
package com.wm.data;

/**
 * Typed access to the entries of an {@link IData} through a cursor. Getters read the first entry with the key;
 * {@code put} replaces it or appends a new entry at the end.
 */
public class IDataUtil {

	public static Object get(IDataCursor cursor, String key) {
		if (cursor == null || !cursor.first(key)) {
			return null;
		}
		return cursor.getValue();
	}

	/**
	 * Returns the value at the cursor's position as text.
	 */
	public static String getString(IDataCursor cursor) {
		return cursor == null ? null : asString(cursor.getValue());
	}

	public static String getString(IDataCursor cursor, String key) {
		return asString(get(cursor, key));
	}

	public static String[] getStringArray(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		if (value instanceof String) {
			return new String[] { (String) value };
		}
		return value instanceof String[] ? (String[]) value : null;
	}

	public static IData getIData(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		return value instanceof IData ? (IData) value : null;
	}

	public static IData[] getIDataArray(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		if (value instanceof IData) {
			return new IData[] { (IData) value };
		}
		return value instanceof IData[] ? (IData[]) value : null;
	}

	public static int getInt(IDataCursor cursor, String key, int defaultValue) {
		Object value = get(cursor, key);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value != null) {
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public static boolean getBoolean(IDataCursor cursor, String key) {
		return getBoolean(cursor, key, false);
	}

	public static boolean getBoolean(IDataCursor cursor, String key, boolean defaultValue) {
		Object value = get(cursor, key);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
	}

	public static void put(IDataCursor cursor, String key, Object value) {
		if (cursor.first(key)) {
			cursor.setValue(value);
		} else {
			cursor.last();
			cursor.insertAfter(key, value);
		}
	}


	/**
	 * Removes the first entry with the key.
	 */
	public static void remove(IDataCursor cursor, String key) {
		if (cursor.first(key)) {
			cursor.delete();
		}
	}

	/**
	 * Returns the number of entries; the cursor ends on the last one.
	 */
	public static int size(IDataCursor cursor) {
		int size = 0;
		if (cursor.first()) {
			do {
				size++;
			} while (cursor.next());
		}
		return size;
	}

	private static String asString(Object value) {
		return value == null || value instanceof String ? (String) value : value.toString();
	}
}
