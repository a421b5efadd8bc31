/*
 * Identification modes, parsed leniently by get.
 */
package com.zallador.pg.mediators.enforce;

public enum IdentifyType {
	strict, relax, donotidentify, open;
	/**
	 * Null gives donotidentify; input is trimmed and lowercased, so " Strict " gives strict, and
	 * unknown text gives null.
	 */
	public static IdentifyType get(final String value) {
		IdentifyType type = null;
		if (value != null) {
			try {
				type = IdentifyType.valueOf(value.trim().toLowerCase());
			} catch (final Exception e) {
			}
		} else {
			type = donotidentify;
		}
		return type;
	}
}
