package com.zallador.pg.mediators.utils;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.springframework.http.MediaType;

/**
 * Helpers for content type detection, accept header handling and error responses.
 */
public class AxisFreeUtil {
	@SuppressWarnings("unused")
	static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

	@SuppressWarnings("unused")
	static final PGLoggingResources LOG_RES = new PGLoggingResources(AxisFreeUtil.class,
			PGLoggingResources.LoggingFacility.MEDIATORS);

	@SuppressWarnings("unused")
	static final WmJournalLogger logger = LOG_RES.logger();

	// OData error response JSON
	private static final String ODATA_JSON_ERROR_RESPONSE = "{\"error\":{\"code\":\"%s\",\"message\":\"%s\"}}";
	// OData error response XML
	private static final String ODATA_XML_ERROR_RESPONSE = "<error><code>%s</code><message>%s</message></error>";

	// REST error response JSON
	private static final String REST_JSON_ERROR_RESPONSE = "{\"Exception\":\"%s\"}";
	// REST error response XML
	private static final String REST_XML_ERROR_RESPONSE = "<Exception>%s</Exception>";

	private static final String TOKEN_OPERATION = "$OPERATION";
	@SuppressWarnings("unused")
	private static final String TOKEN_SERVICE = "$SERVICE";
	@SuppressWarnings("unused")
	private static final String TOKEN_CLIENTIP = "$CLIENT_IP";
	@SuppressWarnings("unused")
	private static final String TOKEN_USER = "$USER";
	@SuppressWarnings("unused")
	private static final String TOKEN_CONSUMER_APPLICATION = "$CONSUMER_APPLICATION";
	@SuppressWarnings("unused")
	private static final String TOKEN_DATE = "$DATE";
	@SuppressWarnings("unused")
	private static final String TOKEN_TIME = "$TIME";
	@SuppressWarnings("unused")
	private static final String TOKEN_ERROR_MESSAGE = "$ERROR_MESSAGE";
	@SuppressWarnings("unused")
	private static final String TOKEN_STATUS_CODE = "$STATUS_CODE";

	/**
	 * Checks whether content type indicates JSON format.
	 * 
	 * @param header
	 * @return true if ::contains("application/json")
	 */
	public static boolean isJson(String header) {
		// Substring match, so parameters such as "; charset=UTF-8" and
		// "application/json/badgerfish" also count as JSON.
		return (header != null && header.contains("application/json"));
	}

	/**
	 * Checks whether content type indicates XML format.
	 * 
	 * @param header
	 * @return true if ::contains text/xml or application/xml or application/atom+xml
	 */
	public static boolean isXml(String header) {
		if (header == null) {
			return false;
		}
		// Substring match, so "text/xml; charset=UTF-8" counts. Other XML types such as
		// "application/soap+xml" do not.
		return (header.contains("application/xml") || header.contains("application/atom+xml") || header
				.contains("text/xml"));
	}

	/**
	 * Construct an error response in odata conform format, as XML or JSON.
	 * 
	 * @param acceptHeaders to determine :: response format
	 * @param code ::HTTP error code to be used in response
	 * @param message text::to be used in response {@value #ODATA_JSON_ERROR_RESPONSE}
	 * @return the XML or JSON string for the error response.
	 */
	public static String odataErrorResponse(List<MediaType> acceptHeaders, int code, String message) {
		// The reference comparison works because the preferred type is returned as the constant
		// itself. A null preference, e.g. no Accept header, gives JSON.
		if (getPreferredMediaTypeXMLorJSON(acceptHeaders) == MediaType.APPLICATION_XML) {
			// The code is formatted as text: 404 gives <code>404</code>. The message may hold an
			// $ERROR_MESSAGE that is already XML-escaped, so it is unescaped before escaping once.
			return String.format(ODATA_XML_ERROR_RESPONSE, code,
					StringEscapeUtils.escapeXml(StringEscapeUtils.unescapeXml(message)));
		} else {
			return String.format(ODATA_JSON_ERROR_RESPONSE, code, StringEscapeUtils.escapeJava(message));
		}
	}

	/**
	 * Converts an error message into a representation matching the accepted content type.
	 * 
	 * @param acceptHeaders to determine :: response format
	 * @param message :: text to be used in response {@value #REST_JSON_ERROR_RESPONSE}
	 * @return the XML or JSON string for the error response.
	 */
	public static String restErrorResponse(List<MediaType> acceptHeaders, String message) {
		if (getPreferredMediaTypeXMLorJSON(acceptHeaders) == MediaType.APPLICATION_XML) {
			return String.format(REST_XML_ERROR_RESPONSE,
					StringEscapeUtils.escapeXml(StringEscapeUtils.unescapeXml(message)));
		} else {
			return String.format(REST_JSON_ERROR_RESPONSE, StringEscapeUtils.escapeJava(message));
		}
	}

	/**
	 * Returns the media types which are acceptable for the response.
	 * 
	 * @param synCtx may contain accept-headers defining acceptable response Media Types.
	 * @return a list of MediaTypes ordered by their quality values and specificity. Empty list if header missing or with
	 *         no slash "/" included.
	 */
	public static List<MediaType> determineIncomingAcceptHeaderValue(MessageContext synCtx) {
		List<MediaType> mediaTypeList = new ArrayList<MediaType>();
		@SuppressWarnings("unchecked")
		Map<String, String> httpHeaders = (Map<String, String>) synCtx
				.getProperty("incoming.transport.headers");
		String headerValue = HttpUtils.getHeaderValue(httpHeaders, "Accept", "");
		// No header, or one without a slash such as "*", yields an empty list, which later callers
		// treat as JSON.
		if (StringUtils.isEmpty(headerValue) || !headerValue.contains("/")) {
			// there was no header or it didn't look like a MediaType
			return mediaTypeList;
		}
		// Spring rejects a subtype containing '/', so the badgerfish type is rewritten to plain
		// JSON before parsing. Other malformed values are not caught here and make parseMediaTypes
		// throw.
		if (headerValue.contains("application/json/badgerfish")) {
			headerValue = headerValue.replaceAll("application/json/badgerfish", "application/json");
		}
		mediaTypeList = MediaType.parseMediaTypes(headerValue);
		// Highest quality value first; equal values are ordered by specificity.
		MediaType.sortByQualityValue(mediaTypeList);
		return mediaTypeList;
	}

	/**
	 * Tests if the media type specified is supported by response
	 * 
	 * @param mediaTypeList :: to be searched for
	 * @param searchMediaType :: to be found
	 * @return true if accepted
	 */
	public static boolean acceptsMediaType(List<MediaType> mediaTypeList, MediaType searchMediaType) {
		for (MediaType mt : mediaTypeList) {
			if (mt.isCompatibleWith(searchMediaType)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isXmlType(MediaType mediaType) {
		return mediaType.isCompatibleWith(MediaType.APPLICATION_XML)
				|| mediaType.isCompatibleWith(MediaType.APPLICATION_XHTML_XML)
				|| mediaType.isCompatibleWith(MediaType.TEXT_XML);
	}

	private static boolean isJsonType(MediaType mediaType) {
		return mediaType.isCompatibleWith(MediaType.APPLICATION_JSON);
	}

	/**
	 * Determines whether XML or JSON is preferred by the given media types.
	 * 
	 * @param mediaTypeList acceptable response Media Types
	 * @return {@link MediaType#APPLICATION_XML} if XML has a higher quality value than JSON,
	 *         {@link MediaType#APPLICATION_JSON} if JSON is accepted otherwise, null if neither is accepted
	 */
	public static MediaType getPreferredMediaTypeXMLorJSON(List<MediaType> mediaTypeList) {
		double qValueXml = 0;
		double qValueJSON = 0;
		for (MediaType mediaType : mediaTypeList) {
			if (isXmlType(mediaType) && qValueXml < mediaType.getQualityValue()) {
				qValueXml = mediaType.getQualityValue();
			}
			if (isJsonType(mediaType) && qValueJSON < mediaType.getQualityValue()) {
				qValueJSON = mediaType.getQualityValue();
			}
		}
		if (qValueXml > qValueJSON) {
			return MediaType.APPLICATION_XML;
		} else if (qValueJSON > 0) {
			return MediaType.APPLICATION_JSON;
		} else {
			return null;
		}
	}

	/**
	 * Returns the value of the named incoming HTTP header.
	 * 
	 * @param synCtx holding the incoming transport headers
	 * @param headerName :: to lookup in synCtx
	 * @return a string representing header content or empty string if not found
	 */
	public static String determineIncomingHeaderValue(MessageContext synCtx, String headerName) {
		@SuppressWarnings("unchecked")
		Map<String, String> httpHeaders = (Map<String, String>) synCtx
				.getProperty("incoming.transport.headers");
		// A missing header map entry yields "".
		String headerValue = HttpUtils.getHeaderValue(httpHeaders, headerName, "");
		return headerValue;
	}

}
