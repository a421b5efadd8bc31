package com.zallador.pg.utils;

import java.util.Map;

import org.apache.synapse.MessageContext;

public class ContentTypeUtils {
    
    public static final String APPLICATION_XML_VALUE = "application/xml";
    public static final String APPLICATION_ATOM_XML_VALUE = "application/atom+xml";
    public static final String TEXT_XML_VALUE = "text/xml";
    
    public static final String APPLICATION_JSON_VALUE = "application/json";
	
	
	/**
	 * Checks for content type as XML.
	 * 
	 * @param header
	 * 
	 * @return
	 */
	public static boolean isXml(String header) {
		if(header == null) {
			return false;
		}

		// Substring matching, case-sensitive, accepts parameters such as "; charset=UTF-8". Atom
		// is checked separately because "application/atom+xml" does not contain "application/xml".
		return header.contains(APPLICATION_XML_VALUE)
				|| header.contains(APPLICATION_ATOM_XML_VALUE)
                || header.contains(TEXT_XML_VALUE);

	}	
	
	/**
	 * Checks for content type as JSON
	 * 
	 * @param header
	 * @return
	 */
	public static boolean isJson(String header) {
		// Also true for types that contain this text, such as "application/json-patch+json".
		return header != null && header.contains(APPLICATION_JSON_VALUE);
	}

	
	/**
	 * Gets the value of the transport header by name
	 * 
	 * @param synCtx
	 * @param headerName
	 * 
	 * @return
	 */
	public static String determineIncomingHeaderValue(MessageContext synCtx, String headerName) {

		// Headers are read from the Synapse incoming.transport.headers property, and "" is passed
		// as the fallback value.
		@SuppressWarnings("unchecked")
		Map<String, String> httpHeaders = (Map<String, String>) synCtx.getProperty(""
				+ "incoming.transport.headers");

		return RuntimeHttpUtils.getHeaderValue(httpHeaders, headerName, "");
		
	}	

}
