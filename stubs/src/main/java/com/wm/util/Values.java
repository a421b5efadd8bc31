// Stands in for the host server's com.wm.util.Values: a keyed map that is also an IData.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered key/value pairs read by key (the first entry with the key wins) and, as an {@link IData}, through a cursor.
 */
public class Values implements IData {

	/** The entries, in order: {key, value}. */
	private final List<Object[]> entries = new ArrayList<Object[]>();

	public Values() {
	}

	/**
	 * Returns the data as Values: the same object when it is one, else a copy of its entries.
	 */
	public static Values use(IData data) {
		if (data == null || data instanceof Values) {
			return (Values) data;
		}
		Values values = new Values();
		IDataCursor cursor = data.getCursor();
		if (cursor.first()) {
			do {
				values.entries.add(new Object[] { cursor.getKey(), cursor.getValue() });
			} while (cursor.next());
		}
		cursor.destroy();
		return values;
	}

	public IDataCursor getCursor() {
		return new Cursor();
	}

	private int indexOf(String key, int from) {
		for (int i = Math.max(from, 0); i < entries.size(); i++) {
			Object k = entries.get(i)[0];
			if (key == null ? k == null : key.equals(k)) {
				return i;
			}
		}
		return -1;
	}

	public boolean containsKey(String key) {
		return indexOf(key, 0) >= 0;
	}

	public Object get(String key) {
		int i = indexOf(key, 0);
		return i < 0 ? null : entries.get(i)[1];
	}

	public Object getValue(String key) {
		return get(key);
	}

	public String getString(String key) {
		Object value = get(key);
		return value == null || value instanceof String ? (String) value : value.toString();
	}

	/**
	 * Returns the text, or null when it is missing or empty.
	 */
	public String getNonEmptyString(String key) {
		String value = getString(key);
		return value == null || value.length() == 0 ? null : value;
	}

	public String[][] getStringTable(String key) {
		Object value = get(key);
		return value instanceof String[][] ? (String[][]) value : null;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public int size() {
		return entries.size();
	}

	/**
	 * Replaces the value of the first entry with the key, or appends one.
	 *
	 * @return the old value, or null
	 */
	public Object put(String key, Object value) {
		int i = indexOf(key, 0);
		if (i < 0) {
			entries.add(new Object[] { key, value });
			return null;
		}
		Object old = entries.get(i)[1];
		entries.get(i)[1] = value;
		return old;
	}

	public Object put(String key, boolean value) {
		return put(key, Boolean.valueOf(value));
	}

	public void setValue(String key, String value) {
		put(key, value);
	}

	/**
	 * Puts a value under a path of keys separated by "/", creating the nested Values on the way.
	 */
	public void putNode(String path, String value) {
		int slash = path.indexOf('/');
		if (slash < 0) {
			put(path, value);
			return;
		}
		String key = path.substring(0, slash);
		Object child = get(key);
		if (!(child instanceof Values)) {
			child = new Values();
			put(key, child);
		}
		((Values) child).putNode(path.substring(slash + 1), value);
	}

	public Object remove(String key) {
		int i = indexOf(key, 0);
		return i < 0 ? null : entries.remove(i)[1];
	}

	public String toString() {
		StringBuilder text = new StringBuilder("{");
		for (Object[] entry : entries) {
			text.append(text.length() > 1 ? ", " : "").append(entry[0]).append('=').append(entry[1]);
		}
		return text.append('}').toString();
	}

	/**
	 * A position in the entries; -1 is before the first.
	 */
	private class Cursor implements IDataCursor {

		private int pos = -1;

		public boolean first() {
			if (entries.isEmpty()) {
				return false;
			}
			pos = 0;
			return true;
		}

		public boolean first(String key) {
			int i = indexOf(key, 0);
			if (i >= 0) {
				pos = i;
			}
			return i >= 0;
		}

		public boolean next() {
			if (pos + 1 >= entries.size()) {
				return false;
			}
			pos++;
			return true;
		}

		public boolean next(String key) {
			int i = indexOf(key, pos + 1);
			if (i >= 0) {
				pos = i;
			}
			return i >= 0;
		}

		public boolean last() {
			pos = entries.size() - 1;
			return pos >= 0;
		}

		private boolean valid() {
			return pos >= 0 && pos < entries.size();
		}

		public String getKey() {
			return valid() ? (String) entries.get(pos)[0] : null;
		}

		public Object getValue() {
			return valid() ? entries.get(pos)[1] : null;
		}

		public void setValue(Object value) {
			if (valid()) {
				entries.get(pos)[1] = value;
			}
		}

		public void insertAfter(String key, Object value) {
			pos = Math.min(pos + 1, entries.size());
			entries.add(pos, new Object[] { key, value });
		}

		public void insertBefore(String key, Object value) {
			pos = Math.max(Math.min(pos, entries.size()), 0);
			entries.add(pos, new Object[] { key, value });
		}

		public boolean delete() {
			if (!valid()) {
				return false;
			}
			entries.remove(pos);
			pos--;
			return true;
		}

		public void destroy() {
			pos = -1;
		}
	}
}
