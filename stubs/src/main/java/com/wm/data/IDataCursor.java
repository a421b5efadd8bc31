// Stands in for the host server's com.wm.data.IDataCursor: a position in an IData.
package com.wm.data;

/**
 * A position in an {@link IData}. A new cursor stands before the first entry.
 */
public interface IDataCursor {

	/** Moves to the first entry; false when there is none. */
	boolean first();

	/** Moves to the first entry with this key; false (position unchanged) when there is none. */
	boolean first(String key);

	/** Moves to the next entry; false at the end. */
	boolean next();

	/** Moves to the next entry with this key; false (position unchanged) when there is none. */
	boolean next(String key);

	/** Moves to the last entry; false when there is none. */
	boolean last();

	/** Returns the key at the position, or null. */
	String getKey();

	/** Returns the value at the position, or null. */
	Object getValue();

	/** Replaces the value at the position. */
	void setValue(Object value);

	/** Inserts an entry after the position and moves onto it. */
	void insertAfter(String key, Object value);

	/** Inserts an entry at the position (before the current entry) and moves onto it. */
	void insertBefore(String key, Object value);

	/** Removes the entry at the position; false when there is none. The cursor then stands before the next entry. */
	boolean delete();

	/** Releases the cursor. */
	void destroy();
}
