// Stands in for the host server's com.wm.app.b2b.server.lic.LicUtil: licence details of a component. The stand-in licenses nothing.
package com.wm.app.b2b.server.lic;

import com.wm.data.IData;

/**
 * Licence details of components; there is no key, so there are none.
 */
public class LicUtil {

	/**
	 * Returns null: no component is licensed.
	 */
	public static IData getComponentInfo(String componentName) {
		return null;
	}
}
