/*
 * Turns an error message into a 500 response body on a Synapse message context. The body format is
 * chosen from the request's Accept header, and the matching Content-Type is set on the outgoing
 * headers.
 */
package com.zallador.pg.onlyforprototype;

import com.zallador.pg.utils.Utils;

import java.util.Map;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.synapse.MessageContext;

public class StaticErrorHandler {

	private static final String REST_JSON_ERROR_RESPONSE = "{\"Exception\":\"%s\"}";
	private static final String REST_XML_ERROR_RESPONSE = "<Exception>%s</Exception>";

	@SuppressWarnings("unchecked")
	public static void handleError(MessageContext ctx, String errorMessage) {

		final Map<String, String> headers = (Map<String, String>) ctx.getProperty("incoming.transport.headers");
		String acceptHeaderValue = Utils.getHeaderValue(headers, "Accept", "");
		// The match is exact apart from case. A header of "application/xml" gives XML, while
		// "application/xml, text/plain" falls through to JSON.
		if (acceptHeaderValue != null && "application/xml".equalsIgnoreCase(acceptHeaderValue)) {
			errorMessage = String.format("<Exception>%s</Exception>", StringEscapeUtils.escapeXml(errorMessage));
		} else {
			// TODO in-case we want to add more case here we need change how
			// accept header is handled
			acceptHeaderValue = "application/json";
			// escapeJava escapes quotes and backslashes, so a message like say "hi" becomes
			// {"Exception":"say \"hi\""}.
			errorMessage = String.format("{\"Exception\":\"%s\"}", StringEscapeUtils.escapeJava(errorMessage));
		}

		ctx.setProperty("exception.message.text", errorMessage);

		final Map<String, String> outGoingheaders = (Map<String, String>) ctx.getProperty("TRANSPORT_HEADERS");
		// Content-Type is set only when outgoing transport headers already exist, but the status
		// code is set either way.
		if (outGoingheaders != null) {
			outGoingheaders.put("Content-Type", acceptHeaderValue);
		}
		ctx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 500);
	}
}
