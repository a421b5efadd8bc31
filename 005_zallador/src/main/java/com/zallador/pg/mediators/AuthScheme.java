package com.zallador.pg.mediators;

/**
 * An enumeration of the authentication schemes supported by this virtual service.
 */
public enum AuthScheme {
	/**
	 * Declaration order fixes ordinal() and compareTo, so reordering the constants changes them.
	 */
	NONE, BASICAUTH, NTLM, OAUTH_2, ALIAS;
}
