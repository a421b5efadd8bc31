// Stands in for the host server's com.wm.app.b2b.server.soap.coder.SoapUtil: SOAP settings.
package com.wm.app.b2b.server.soap.coder;

import com.wm.util.Config;

/**
 * SOAP settings.
 */
public class SoapUtil {

	/**
	 * Tells whether SOAP debugging is on (setting "watt.server.SOAP.debug").
	 */
	public static boolean isDebug() {
		return Config.getBooleanProperty(false, "watt.server.SOAP.debug");
	}
}
