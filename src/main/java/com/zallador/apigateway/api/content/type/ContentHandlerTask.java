package com.zallador.apigateway.api.content.type;

/**
 * The jobs a content handler is asked for; an {@link IContentHandlerFactory} picks the handler
 * for the job and the content.
 */
public enum ContentHandlerTask {
	PAYLOAD_IDENTIFICATION,
	PAYLOAD_MASKING,
	PAYLOAD_VALIDATION
}
