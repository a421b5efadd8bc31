// Stand-in for the maker's shared password manager (com.webmethods.sc.security.passman.PasswordManager):
// an in-memory store of secrets by handle.
package com.webmethods.sc.security.passman;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.webmethods.sc.WmSecureString;

/**
 * Keeps secrets (and the encryption code given with them) under their handles for the life of the
 * process. A null handle or secret is not stored.
 */
public class PasswordManager {

	private final Map<String, WmSecureString> passwords = new ConcurrentHashMap<String, WmSecureString>();
	private final Map<String, String> encryptionCodes = new ConcurrentHashMap<String, String>();

	/**
	 * Stores password under handle, replacing what was there; false when either is null.
	 */
	public boolean storePassword(String handle, WmSecureString password) {
		return storePassword(handle, password, null);
	}

	/**
	 * Stores password and its encryption code under handle, replacing what was there; false when
	 * handle or password is null.
	 */
	public boolean storePassword(String handle, WmSecureString password, String encryptionCode) {
		if (handle == null || password == null) {
			return false;
		}
		passwords.put(handle, password);
		if (encryptionCode != null) {
			encryptionCodes.put(handle, encryptionCode);
		} else {
			encryptionCodes.remove(handle);
		}
		return true;
	}

	/**
	 * The secret stored under handle, or null.
	 */
	public WmSecureString retrievePassword(String handle) {
		return handle == null ? null : passwords.get(handle);
	}

	/**
	 * The encryption code stored with handle's secret, or null.
	 */
	public String retrieveEncryptionCode(String handle) {
		return handle == null ? null : encryptionCodes.get(handle);
	}

	/**
	 * Removes handle's secret; true when there was one.
	 */
	public boolean removePassword(String handle) {
		if (handle == null) {
			return false;
		}
		encryptionCodes.remove(handle);
		return passwords.remove(handle) != null;
	}

	/**
	 * True when a secret is stored under handle.
	 */
	public boolean handleInUse(String handle) {
		return handle != null && passwords.containsKey(handle);
	}
}
