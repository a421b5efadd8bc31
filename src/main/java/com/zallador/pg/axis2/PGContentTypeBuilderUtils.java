/*
 * Works out a response's character encoding and strips the charset parameter from a content type;
 * initCharEncoding writes its result back onto the context, so later calls reuse it.
 */
package com.zallador.pg.axis2;

import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.axis2.builder.BuilderUtil;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringUtils;

/**
 *         Helpers for determining the character encoding of a message
 *         and the content type without its charset part; the encoding
 *         defaults to UTF-8
 * 
 */
public class PGContentTypeBuilderUtils {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGContentTypeBuilderUtils.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	protected static WmJournalLogger logger = LOG_RES.logger();

	/**
	 * Uses an existing CHARACTER_SET_ENCODING property first, then the charset parsed from
	 * contentType. It falls back to UTF-8 only when contentType is null.
	 */
	public static String initCharEncoding(MessageContext responseMsgCtx, String contentType) {
		String charSetEnc = (String) responseMsgCtx.getProperty("CHARACTER_SET_ENCODING");
		if (charSetEnc == null && contentType != null) {
			charSetEnc = BuilderUtil.getCharSetEncoding(contentType);
		} else if (charSetEnc == null) {
			charSetEnc = "UTF-8";
		}
		responseMsgCtx.setProperty("CHARACTER_SET_ENCODING", charSetEnc);
		return charSetEnc;
	}

	public static String parseContentType(String contentType) {
		String val = null;
		if (!StringUtils.isEmpty(contentType)) {
			// Cuts at the last "charset"; for example, "text/xml; charset=UTF-8" becomes
			// "text/xml; " with the separator kept. Null or empty input returns null.
			int endIndex = contentType.lastIndexOf(HTTPConstants.CHAR_SET_ENCODING);
			val = (endIndex != -1) ? contentType.substring(0, endIndex) : contentType;
		}
		return val;
	}
}
