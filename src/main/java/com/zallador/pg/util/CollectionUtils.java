package com.zallador.pg.util;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.LocalizedMessage;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collection;

import org.apache.axiom.om.util.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * Null-or-empty checks plus small string conversions used across the gateway.
 */
public class CollectionUtils {
	
	public static final String UDDI_PREFIX = "uddi:";

	public static boolean eitherNullOrEmpty(String inString) {
            return StringUtils.isEmpty(inString);
	}
        
        public static boolean neitherNullNorEmpty(String inString) {
            return StringUtils.isNotEmpty(inString);
	}

	/**
	 * Null and zero length both count as empty, for arrays and collections alike.
	 */
	public static boolean eitherNullOrEmpty(Object[] inArray) {
		return ! neitherNullNorEmpty(inArray);
	}

	public static boolean neitherNullNorEmpty(Object[] inArray) {
		return ! (inArray == null || inArray.length <= 0);
	}
	
	public static boolean eitherNullOrEmpty(byte[] inArray) {
		return !neitherNullNorEmpty(inArray);
	}
	
	public static boolean neitherNullNorEmpty(byte[] inBytes) {
		return ! (inBytes == null || inBytes.length <= 0);
	}
	
	public static boolean eitherNullOrEmpty(Collection<?> inCollection) {
		return ! neitherNullNorEmpty(inCollection);
	}

	public static boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return ! (inCollection == null || inCollection.size() <= 0);
	}
	
	/**
	 * Returns null, not an empty array, for a null or empty collection; element order follows the
	 * collection's iterator.
	 */
	public static String[] getAsStringArray(Collection<String> inCollection) {
		if (neitherNullNorEmpty(inCollection)) {
			String[] strings = new String[inCollection.size()];
			int i = 0;
			for (String string : inCollection) {
				strings[i++] = string;
			}
			return strings;
		}
		return null;
	}
	
	/**
	 * Encodes the UTF-8 bytes of the given string using Base64.
	 * 
	 * @param plainString
	 *            String to be encoded, may be null
	 * @return String encoded string, or null
	 */
	public static String encodeUsingBase64(String plainString) {
		// Null input gives null; UTF-8 support is guaranteed by the platform, so the catch does
		// not fire.
		String secureString = null;
		if (plainString != null)
			try {
				secureString = Base64.encode(plainString.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		return secureString;
	}

	
	/**
	 * The given secureText String will be decoded only if it is Base64
	 * encoded. If not, IllegalArgumentException is thrown.
	 * 
	 * @param secureText
	 *            String decoded to plain text using the Base64 decoding
	 *            algorithm.
	 * @param logResource
	 *            PGLoggingResources, used for writing error messages
	 *            to the log.
	 * @param msgKey
	 *            String specifying the message key to be written
	 *            to the log
	 * @throws IllegalArgumentException
	 * @return String decoded string
	 */
	public static String decodeUsingBase64(String secureText,
			PGLoggingResources logResource, String msgKey) {
		String plainText = null;
		if (secureText != null) {
			// Invalid input is logged under msgKey and rejected with its localized text; null
			// input returns null without logging.
			if (!Base64.isValidBase64Encoding(secureText)) {
				logResource.logger().error(msgKey);
				LocalizedMessage msg = logResource.newMessage(msgKey);
				throw new IllegalArgumentException(msg.getMessage());
			}
			// Decoded bytes become text using UTF-8, matching encodeUsingBase64.
			plainText = new String(Base64.decode(secureText), Charset.forName("UTF-8"));
		}
		return plainText;
	}

	/**
	 * This method parses UDDI key to remove UDDI prefix "uddi:" if key contains
	 * it otherwise it return given string
	 * @param uddiKey to be parsed
	 * @return Parsed uddi key without uddi prefix "uddi:"
	 */
	 public static String removeUddiPrefix(String uddiKey){
		 // Example: uddi:abc becomes abc. The prefix check is case sensitive, so UDDI:abc is
		 // returned unchanged; null and empty pass through.
		 if(!StringUtils.isEmpty(uddiKey) && uddiKey.startsWith(UDDI_PREFIX)){
			 uddiKey = uddiKey.substring(UDDI_PREFIX.length(),uddiKey.length()); 
		 }
		 return uddiKey;
	 }
}
