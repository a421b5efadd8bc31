// Stands in for the host server's com.wm.data.IData: an ordered list of key/value pairs read and written through a cursor.
package com.wm.data;

/**
 * An ordered list of key/value pairs; keys may repeat.
 */
public interface IData {

	/**
	 * Returns a new cursor, placed before the first entry.
	 */
	IDataCursor getCursor();
}
