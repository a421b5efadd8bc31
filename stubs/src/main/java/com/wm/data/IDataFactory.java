// Stands in for the host server's com.wm.data.IDataFactory: creates empty or filled IData objects.
package com.wm.data;

import com.wm.util.Values;

/**
 * Creates {@link IData} objects.
 */
public class IDataFactory {

	public static IData create() {
		return new Values();
	}

	/**
	 * @param size expected number of entries (a hint only)
	 */
	public static IData create(int size) {
		return new Values();
	}

	/**
	 * @param pairs rows of {key, value}
	 */
	public static IData create(Object[][] pairs) {
		Values data = new Values();
		IDataCursor cursor = data.getCursor();
		if (pairs != null) {
			for (Object[] pair : pairs) {
				cursor.insertAfter(String.valueOf(pair[0]), pair.length > 1 ? pair[1] : null);
			}
		}
		cursor.destroy();
		return data;
	}
}
