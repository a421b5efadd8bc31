// Stands in for the host server's com.zallador.util.IDataMap: keyed access to an IData.
package com.zallador.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.lang.reflect.Array;
import java.util.Map;

/**
 * Reads and writes the entries of an {@link IData} by key. Writes go to the wrapped IData.
 */
public class IDataMap {

	private final IData data;

	public IDataMap() {
		this(IDataFactory.create());
	}

	public IDataMap(IData data) {
		this.data = data == null ? IDataFactory.create() : data;
	}

	/**
	 * A new IData holding the map's entries, in the map's order.
	 */
	public IDataMap(Map<?, ?> map) {
		this();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			put(String.valueOf(entry.getKey()), entry.getValue());
		}
	}

	/**
	 * A new IData holding one entry.
	 */
	public IDataMap(String key, Object value) {
		this();
		put(key, value);
	}

	public IData getIData() {
		return data;
	}

	public Object get(String key) {
		IDataCursor cursor = data.getCursor();
		try {
			return IDataUtil.get(cursor, key);
		} finally {
			cursor.destroy();
		}
	}

	/**
	 * Returns the value as text, or null when it is missing or empty.
	 */
	public String getAsNonEmptyString(String key) {
		Object value = get(key);
		String text = value == null ? null : value.toString();
		return text == null || text.length() == 0 ? null : text;
	}

	/**
	 * Follows a path: a String element is a key in the current IData, an Integer element an index in the
	 * current array. Returns null where the path breaks off.
	 */
	public Object getNested(Object[] path) {
		Object current = data;
		for (Object step : path) {
			if (step instanceof Integer && current != null && current.getClass().isArray()) {
				int index = ((Integer) step).intValue();
				current = index >= 0 && index < Array.getLength(current) ? Array.get(current, index) : null;
			} else if (current instanceof IData) {
				current = new IDataMap((IData) current).get(String.valueOf(step));
			} else {
				return null;
			}
		}
		return current;
	}

	/**
	 * Replaces the value of the first entry with the key, or appends one.
	 */
	public void put(String key, Object value) {
		IDataCursor cursor = data.getCursor();
		IDataUtil.put(cursor, key, value);
		cursor.destroy();
	}

	public void put(String key, int value) {
		put(key, Integer.valueOf(value));
	}
}
