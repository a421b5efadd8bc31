/*
 * Tells whether an encoding label contains "base64", ignoring case, so "Base64" and "x-base64"
 * both give true. null gives false.
 */
package com.zallador.pg.axis2.stream;

public class StreamUtils {
	public static boolean isBase64(String encoding){
		boolean isBase64Encoded = false;
		if (null != encoding)
			isBase64Encoded = encoding.toLowerCase().contains(StreamConstants.BASE64_ENCODED);
		return isBase64Encoded;
	}
	
}
