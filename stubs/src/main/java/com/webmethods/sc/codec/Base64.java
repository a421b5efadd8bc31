// Stand-in for the maker's shared codec component (com.webmethods.sc.codec.Base64); hands on to
// java.util.Base64.
package com.webmethods.sc.codec;

/**
 * Base64 encoding and decoding of bytes.
 */
public final class Base64 {

	private Base64() {
	}

	/**
	 * Encodes data; with lineBreaks the output is cut into MIME lines of 76 characters.
	 */
	public static byte[] encode(byte[] data, boolean lineBreaks) {
		return lineBreaks ? java.util.Base64.getMimeEncoder().encode(data) : java.util.Base64.getEncoder().encode(data);
	}

	/**
	 * Decodes data; line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
