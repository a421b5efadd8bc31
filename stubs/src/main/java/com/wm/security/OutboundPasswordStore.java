// Stands in for the host server's com.wm.security.OutboundPasswordStore: the store of passwords for outbound calls.
package com.wm.security;

import com.wm.passman.PasswordManager;

/**
 * The one store of passwords the server uses for outbound calls.
 */
public class OutboundPasswordStore {

	private static final com.webmethods.sc.security.passman.PasswordManager STORE =
			new com.webmethods.sc.security.passman.PasswordManager();

	public static com.webmethods.sc.security.passman.PasswordManager getSCPasswordManager() {
		return STORE;
	}

	public static PasswordManager getStore() {
		return new PasswordManager(STORE);
	}
}
