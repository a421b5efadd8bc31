package com.zallador.pg.content.identification;

/**
 * Expression types that identify a part of a payload. Each constant carries the name that toString returns.
 */
public enum PayloadIdentifierTypes {

	XPATH("xpath"),
	JSONPATH("jsonPath"),
	REGEX("regex");

	private final String name;

	private PayloadIdentifierTypes(String s) {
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
