// Stands in for the host server's com.wm.passman.PasswordManager: the host's view of a password store.
package com.wm.passman;

import com.wm.util.security.WmSecureString;

/**
 * Reads and writes the secrets of a maker's password store under the host's types.
 */
public class PasswordManager {

	private final com.webmethods.sc.security.passman.PasswordManager store;

	public PasswordManager(com.webmethods.sc.security.passman.PasswordManager store) {
		this.store = store;
	}

	/**
	 * Returns the secret stored under the handle, or null.
	 */
	public WmSecureString retrievePassword(String handle) {
		com.webmethods.sc.WmSecureString secret = store.retrievePassword(handle);
		return secret == null ? null : new WmSecureString(secret.toString());
	}

	public boolean storePassword(String handle, WmSecureString password) {
		return store.storePassword(handle, password);
	}
}
