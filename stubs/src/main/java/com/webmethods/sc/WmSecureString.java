// Stand-in for the maker's shared component "secure string" (com.webmethods.sc.WmSecureString): a secret
// (password, API key) that is not kept in memory as a plain String.
package com.webmethods.sc;

import java.security.SecureRandom;

/**
 * Holds a secret's characters masked with a random pad of its own; {@link #toString()} gives the secret.
 */
public class WmSecureString {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final char[] masked;
	private final char[] pad;

	public WmSecureString(String value) {
		int len = value == null ? 0 : value.length();
		masked = new char[len];
		pad = new char[len];
		for (int i = 0; i < len; i++) {
			pad[i] = (char) RANDOM.nextInt(Character.MAX_VALUE + 1);
			masked[i] = (char) (value.charAt(i) ^ pad[i]);
		}
	}

	/**
	 * The secret in plain text.
	 */
	@Override
	public String toString() {
		char[] plain = new char[masked.length];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (char) (masked[i] ^ pad[i]);
		}
		return new String(plain);
	}
}
