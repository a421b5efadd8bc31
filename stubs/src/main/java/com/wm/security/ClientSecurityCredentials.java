// Stands in for the host server's com.wm.security.ClientSecurityCredentials: the key to use for outbound SSL.
package com.wm.security;

/**
 * Names the keystore and key a client connection authenticates with.
 */
public class ClientSecurityCredentials {

	private final String keyStoreAlias;

	private final String keyAlias;

	public ClientSecurityCredentials(String keyStoreAlias, String keyAlias) {
		this.keyStoreAlias = keyStoreAlias;
		this.keyAlias = keyAlias;
	}

	public String getKeyStoreAlias() {
		return keyStoreAlias;
	}

	public String getKeyAlias() {
		return keyAlias;
	}
}
