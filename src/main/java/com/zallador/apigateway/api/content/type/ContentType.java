package com.zallador.apigateway.api.content.type;

/**
 * The payload families the gateway handles. Media types are mapped to them by the content
 * handling manager's content type map; NOCONTENT stands for an empty or unmapped payload.
 */
public enum ContentType {
	JSON,
	XML,
	REGEX,
	NOCONTENT
}
