package com.zallador.apigateway.api.content.type;

import org.apache.synapse.MessageContext;

/**
 * Works on the payload of a message: identification, masking, validation or transformation.
 */
public interface IContentHandler {

	void handle(MessageContext messageContext, IContent content);
}
