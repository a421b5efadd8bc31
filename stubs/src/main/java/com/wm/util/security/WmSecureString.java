// Stands in for the host server's com.wm.util.security.WmSecureString: a secret held as text.
package com.wm.util.security;

/**
 * A secret; the same thing as the maker's {@link com.webmethods.sc.WmSecureString}, under the host's name.
 */
public class WmSecureString extends com.webmethods.sc.WmSecureString {

	public WmSecureString(String value) {
		super(value);
	}
}
