/*
 * Stand-in for the host event bus's (EDA) message factory: wraps an event document and its
 * headers in a Camel message.
 */
package com.zallador.eda.nerv;

import java.util.Map;
import java.util.UUID;

import org.apache.camel.Message;

public class MessageCreator {

	/**
	 * @return a message with the given body and a copy of the headers
	 */
	public Message createMessage(String content, Map<String, Object> headers) throws NervException {
		NervMessage message = new NervMessage();
		message.setMessageId(UUID.randomUUID().toString());
		message.setBody(content);
		if (headers != null) {
			message.setHeaders(headers);
		}
		return message;
	}
}
