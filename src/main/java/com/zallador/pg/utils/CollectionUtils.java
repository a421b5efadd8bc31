package com.zallador.pg.utils;

import java.util.Collection;

/**
 * Null-tolerant checks and joins for strings, arrays and collections.
 */
public class CollectionUtils {
	
	public static final String UDDI_PREFIX = "uddi:";
	
	/**
	 * checks if string is empty or null.
	 * 
	 * @param inString
	 * @return true or false
	 */
	public static boolean eitherNullOrEmpty(String inString) {
		return CollectionUtils.isEmpty(inString);
	}

	/**
	 * checks if string is neither empty nor null
	 * 
	 * @param inString
	 * @return
	 */
	public static boolean neitherNullNorEmpty(String inString) {
		return !CollectionUtils.isEmpty(inString);
	}

	/**
	 * checks if string is null or its length is zero
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(String str) {
		return (str == null || str.length() == 0);
	}

	/**
	 * checks if collection is empty or null
	 * 
	 * @param col
	 * @return
	 */
	public static boolean isEmpty(Collection<?> col) {
		return (col == null || col.isEmpty());
	}

	/**
	 * checks if string is empty, null or white space.
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isBlank(String str) {
		int strLen;
		// Character.isWhitespace is used, so a no-break space counts as content and a string of
		// them is not blank.
		if (str == null || (strLen = str.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if ((Character.isWhitespace(str.charAt(i)) == false)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * checks if object array is empty or null
	 * 
	 * @param inArray
	 * @return
	 */
	public static boolean eitherNullOrEmpty(Object[] inArray) {
		return !CollectionUtils.neitherNullNorEmpty(inArray);
	}

	/**
	 * checks if object array is neither empty nor null
	 * 
	 * @param inArray
	 * @return
	 */
	public static boolean neitherNullNorEmpty(Object[] inArray) {
		return (inArray != null && inArray.length > 0);
	}

	/**
	 * checks if byte array is empty or null
	 * 
	 * @param inArray
	 * @return
	 */
	public static boolean eitherNullOrEmpty(byte[] inArray) {
		return !CollectionUtils.neitherNullNorEmpty(inArray);
	}

	/**
	 * checks if byte array is neither empty nor null
	 * 
	 * @param inBytes
	 * @return
	 */
	public static boolean neitherNullNorEmpty(byte[] inBytes) {
		return (inBytes != null && inBytes.length > 0);
	}

	/**
	 * checks if collection is empty or null
	 * 
	 * @param inCollection
	 * @return
	 */
	public static boolean eitherNullOrEmpty(Collection<?> inCollection) {
		return CollectionUtils.isEmpty(inCollection);
	}

	/**
	 * checks if collection is neither empty nor null
	 * 
	 * @param inCollection
	 * @return
	 */
	public static boolean neitherNullNorEmpty(Collection<?> inCollection) {
		return (inCollection != null && !inCollection.isEmpty());
	}

	/**
	 * get the collection as array of string
	 * 
	 * @param inCollection
	 * @return
	 */
	public static String[] getAsStringArray(Collection<String> inCollection) {
		// A null or empty input gives null, not an empty array.
		if (CollectionUtils.neitherNullNorEmpty(inCollection)) {
			String[] strings = new String[inCollection.size()];

			int i = 0;
			for (String string : inCollection) {
				strings[i++] = string;
			}
			return strings;
		} else {
			return null;
		}
	}

	/**
	 * removes uddi prefix
	 * 
	 * @param uddiKey
	 * @return
	 */
	public static String removeUddiPrefix(String uddiKey) {
		if (!CollectionUtils.isEmpty(uddiKey)) {
			if (uddiKey.startsWith(CollectionUtils.UDDI_PREFIX)) {
				// Strips one prefix, case-sensitively: "uddi:abc" gives "abc", while "UDDI:abc" is
				// unchanged.
				uddiKey = uddiKey.substring(CollectionUtils.UDDI_PREFIX.length(),
						uddiKey.length());
			}
		}
		return uddiKey;
	}

	/**
	 * returns the array as string with provided combiner string
	 * 
	 * @param array
	 * @param combiner
	 * @return
	 */
	public static String getArrayAsString(String[] array, String combiner) {
		if (null != array && array.length > 0) {
			StringBuilder builder = new StringBuilder();
			for (String value : array) {
				builder.append(value);
				builder.append(combiner);
			}
			// Cuts the trailing combiner: ["a","b"] with "," gives "a,b". Null elements appear as
			// "null"; with an empty combiner lastIndexOf returns the length, so nothing is cut.
			return builder.substring(0, builder.lastIndexOf(combiner));
		}
		return "";
	}

	/**
	 * returns the collection as string with provided combiner string
	 * 
	 * @param list
	 * @param combiner
	 * @return
	 */
	public static String getCollectionAsString(Collection<String> list,
			String combiner) {
		if (null != list && !list.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			for (String value : list) {
				builder.append(value);
				builder.append(combiner);
			}
			// Same join as getArrayAsString, in the collection's iteration order.
			return builder.substring(0, builder.lastIndexOf(combiner));
		}
		return "";
	}

}
