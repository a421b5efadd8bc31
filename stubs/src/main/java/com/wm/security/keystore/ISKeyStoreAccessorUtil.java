// Stands in for the host server's com.wm.security.keystore.ISKeyStoreAccessorUtil: reads keys out of the server's keystores.
package com.wm.security.keystore;

import com.wm.util.ServerException;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

/**
 * Reads keys and key passwords from the keystores of {@link ISKeyStoreManager}.
 */
public class ISKeyStoreAccessorUtil {

	private static ISKeyStoreManager.Store store(String keyStoreAlias) throws ServerException {
		ISKeyStoreManager.Store store = keyStoreAlias == null ? null
				: ISKeyStoreManager.getInstance().keyStores.get(keyStoreAlias);
		if (store == null) {
			throw new ServerException("Keystore not found: " + keyStoreAlias);
		}
		return store;
	}

	/**
	 * Returns the password of a key, or an empty one when none was given.
	 */
	public static char[] getAliasPassword(String keyStoreAlias, String keyAlias) throws ServerException {
		char[] password = store(keyStoreAlias).keyPasswords.get(keyAlias);
		return password == null ? new char[0] : password;
	}

	/**
	 * Returns the private key and chain of a key, or null when the keystore holds none under the alias.
	 */
	public static KeyStore.PrivateKeyEntry getPrivateKeyEntry(String keyStoreAlias, String keyAlias)
			throws ServerException {
		ISKeyStoreManager.Store store = store(keyStoreAlias);
		try {
			if (store.keyStore == null) {
				ISKeyStoreManager.getInstance().loadAllStores();
			}
			KeyStore.Entry entry = store.keyStore.getEntry(keyAlias,
					new KeyStore.PasswordProtection(getAliasPassword(keyStoreAlias, keyAlias)));
			return entry instanceof KeyStore.PrivateKeyEntry ? (KeyStore.PrivateKeyEntry) entry : null;
		} catch (Exception e) {
			throw new ServerException(e);
		}
	}

	/**
	 * Tells whether the keystore lives in a hardware security module (type PKCS11).
	 */
	public static boolean isHsm(String keyStoreAlias) throws ServerException {
		return "PKCS11".equalsIgnoreCase(store(keyStoreAlias).type);
	}

	/**
	 * Returns the certificates for the SSL library (the JDK's certificates serve it as they are).
	 */
	public static X509Certificate[] getIaikCertificates(X509Certificate[] certificates) {
		return certificates == null ? null : certificates.clone();
	}
}
