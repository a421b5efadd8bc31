package com.zallador.pg.mediators.utils;

import com.zallador.pg.utils.MessageContextUtils;

import java.util.Map;

import org.apache.synapse.MessageContext;

/**
 * Utility class for writing message context variables.
 */
public class MessageContextWebSocketWriter extends MessageContextWriter {

    /**
     * MessageContextWebSocketWriter constructor
     * @param policyStageKey policyStageKey
     * @param synCtx MessageContext
     */
    public MessageContextWebSocketWriter(String policyStageKey, MessageContext synCtx) {
        super(policyStageKey, synCtx);
    }

    /**
     * This method writes the text message payload if the message type is text.
     *
     * @param payLoad string payload
     */
    public void writePayload(String payLoad) {

        // A null payload leaves the stored text message unchanged.
        if (payLoad == null) {
            return;
        }

        String messageType = (String) synCtx.getProperty("messageType");

        // For non-text messages the string is dropped silently; writePayloadObject does the
        // reverse for text messages.
        if ("Text".equalsIgnoreCase(messageType)) {
            synCtx.setProperty("textMessage", payLoad);
        }
    }

    /**
     * method writePayloadObject, writes the binary message if the message type is not text
     * @param payLoad Object payLoad
     */
    public void writePayloadObject(Object payLoad) {

        if (payLoad == null) {
            return;
        }

        String messageType = (String) synCtx.getProperty("messageType");

        // A missing messageType counts as binary, so the object is stored.
        if (!("Text").equalsIgnoreCase(messageType)) {
            synCtx.setProperty("binaryMessage", payLoad);
        }
    }

    /**
     * method writeHeader
     * @param headers Map&lt;String,String&gt; headers
     */
    public void writeHeaders(Map<String,String> headers) throws Exception {

        // Only requestPayloadProcessing writes request headers; every other stage writes response
        // headers.
        String headerProperty = "requestPayloadProcessing".equals(policyStageKey) ? "TRANSPORT_HEADERS" : "RESPONSE_TRANSPORT_HEADERS";

        synCtx.setProperty(headerProperty, headers);
        MessageContextUtils.setProperty(synCtx, headerProperty, headers);
    }
}
