package com.zallador.pg.aliases;

/**
 * The kinds of alias. Each constant carries the name that toString returns; it is the type name
 * of the deployment payload (as the name of the type's own document in it) and the key of the
 * type's manager in the aliases manager provider.
 */
public enum AliasTypes {

	SIMPLE_ALIAS("alias"),
	ENDPOINT_ALIAS("endpoint-alias"),
	SECURE_ALIAS("secure-alias"),
	ESBSERVICE_ALIAS("esb-alias"),
	XSLT_ALIAS("xslt-alias");

	private final String name;

	private AliasTypes(String s) {
		name = s;
	}

	/**
	 * The match is case-sensitive; null never matches.
	 */
	public boolean equalsName(String otherName) {
		return (otherName == null) ? false : name.equals(otherName);
	}

	public String toString() {
		return this.name;
	}
}
