// Stands in for the host server's com.wm.app.b2b.server.wss.HTTPResponseCodeCallback: decides the HTTP status of a web service response.
package com.wm.app.b2b.server.wss;

import org.apache.axis2.context.MessageContext;

/**
 * Set on a message context under "HTTP_RESPONSE_CODE_CALLBACK"; the HTTP transport listener asks it for the status
 * of the response.
 */
public interface HTTPResponseCodeCallback {

	/** The property under which the callback is set on the message context. */
	String CALLBACK_PROPERTY = "HTTP_RESPONSE_CODE_CALLBACK";

	/**
	 * A status code and message.
	 */
	interface ResponseCode {

		int getResponseCode();

		String getResponseMessage();
	}

	ResponseCode getResponseCode(MessageContext context);
}
