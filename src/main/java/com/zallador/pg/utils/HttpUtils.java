package com.zallador.pg.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The runtime's HTTP helpers under their earlier name ({@link RuntimeHttpUtils}), with the masking
 * of the headers that events record.
 */
public class HttpUtils extends RuntimeHttpUtils {

	/** Headers whose values events do not record. */
	private static final String[] MASKED_HEADERS = { "Authorization", "Proxy-Authorization", "Cookie",
			"Set-Cookie", API_KEY_HEADER };

	/**
	 * A copy of the headers (or query parameters) for an event, with the credential-bearing ones
	 * masked. Null for null.
	 */
	public static Map<String, String> maskUnNecessaryTransportHeadersForSIE(Map<String, String> headers) {
		if (headers == null) {
			return null;
		}
		Map<String, String> masked = new LinkedHashMap<String, String>(headers);
		for (Map.Entry<String, String> entry : masked.entrySet()) {
			for (String header : MASKED_HEADERS) {
				if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(header)) {
					entry.setValue("*****");
				}
			}
		}
		return masked;
	}
}
