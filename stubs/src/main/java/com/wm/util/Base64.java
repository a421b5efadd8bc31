// Stands in for the host server's com.wm.util.Base64: Base64 encoding.
package com.wm.util;

/**
 * Base64 encoding and decoding.
 */
public class Base64 {

	/**
	 * @param lineBreaks true to break lines every 76 characters
	 */
	public static byte[] encode(byte[] data, boolean lineBreaks) {
		return lineBreaks ? java.util.Base64.getMimeEncoder().encode(data) : java.util.Base64.getEncoder().encode(data);
	}

	/**
	 * Decodes, ignoring line breaks and other characters outside the alphabet.
	 */
	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
