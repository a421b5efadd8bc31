package com.zallador.apigateway.api.content.type;

/**
 * How a payload was read. STREAM content is passed through as a stream and is not parsed, so
 * handlers leave it alone.
 */
public enum ParserTypes {
	STREAM
}
