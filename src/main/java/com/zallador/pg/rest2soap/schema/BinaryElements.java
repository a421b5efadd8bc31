package com.zallador.pg.rest2soap.schema;

/**
 * A schema element of a binary type (base64Binary, hexBinary) found while unwrapping an
 * operation's schema. The unwrapper keeps one per element local name, so a REST multipart part of
 * that name is sent as binary content.
 */
public class BinaryElements {

	private final String name;

	/**
	 * @param name the element's local name
	 */
	public BinaryElements(String name) {
		this.name = name;
	}
}
