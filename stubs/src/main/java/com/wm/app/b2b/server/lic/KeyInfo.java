// Stands in for the host server's com.wm.app.b2b.server.lic.KeyInfo: the server's licence key. The stand-in holds no key: it is expired and licenses nothing.
package com.wm.app.b2b.server.lic;

import java.util.Collections;
import java.util.List;

/**
 * The licence key of the server. There is no key: it counts as expired, has no product code and lists no
 * components.
 */
public class KeyInfo {

	public static boolean isExpired() {
		return true;
	}

	public static String getISProductCode() {
		return null;
	}

	public static List<ComponentInfo> getComponentInfo() {
		return Collections.emptyList();
	}
}
