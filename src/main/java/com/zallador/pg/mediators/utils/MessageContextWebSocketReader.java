package com.zallador.pg.mediators.utils;

import org.apache.synapse.MessageContext;

/**
 * Utility class for reading message context variables. */
public class MessageContextWebSocketReader extends MessageContextReader {

	/**
     * message context
     * @param policyStageKey policyStageKey (request/transformation/response)
     * @param context MessageContext
     */
	public MessageContextWebSocketReader(String policyStageKey, MessageContext context) {
		super(policyStageKey, context);
	}

	/**
     * This method returns the text message payload for text messages. In any other case, returns null.
     * @return string payload
     */
	public String getPayload() {
		return getPayload(false);
	}

	/**
     * This method returns the text message payload for text messages. In any other case, returns null.
     * @param isRequest boolean if request
     * @return String
     */
	public String getPayload(boolean isRequest) {
		// Only a messageType of "Text" (any case) yields text; a missing messageType yields null.
		String messageType = (String) synCtx.getProperty("messageType");

		if ("Text".equalsIgnoreCase(messageType)) {
			Object payload = synCtx.getProperty("textMessage");

			if (payload != null) {
				// The stored property must be a String, or this cast fails.
				return (String) payload;
			}
		}

		return null;
	}

	/**
     * This method returns the text message payload for text messages. In any other case, returns null.
     * @return Object Object
     */
	@Override
	public Object getPayloadObject() {
		return getPayloadObject(false);
	}

	/**
     * This method returns the text message payload for text messages. In any other case, returns null.
     * @param isRequest boolean if request
     * @return Object Object
     */
	@Override
	public Object getPayloadObject(boolean isRequest) {

		return getPayload();
	}

	/**
     * returns the binary message for non-text messages, otherwise null
     * @return Object Object
     */
	public Object getBinaryMessage() {
		String messageType = (String) synCtx.getProperty("messageType");
		Object binaryMessage;
		// A missing or non-"Text" messageType counts as binary, so the stored binary message is
		// returned, possibly null.
		if (!("Text").equalsIgnoreCase(messageType)) {
			binaryMessage = synCtx.getProperty("binaryMessage");
		} else {
			return null;
		}
		return binaryMessage;
	}
}
