package com.zallador.apigateway.api.content.type;

import java.nio.charset.StandardCharsets;

/**
 * The payload of a message together with its content type. The defaults suit content that
 * holds no parsed text: an empty base content type, no SOAP envelope, and a string form read
 * from a String or UTF-8 bytes.
 */
public interface IContent {

	void setContentType(String contentType);

	String getContentType();

	void setContent(Object content);

	Object getContent();

	void setEncoding(String encoding);

	ParserTypes getParserType();

	/**
	 * The media type of the text the content was parsed as (for example "application/json" for a
	 * vendor JSON type); empty for binary content.
	 */
	default String getBaseContentType() {
		return "";
	}

	default String getAsString() {
		Object content = getContent();
		if (content instanceof byte[]) {
			return new String((byte[]) content, StandardCharsets.UTF_8);
		}
		return content == null ? null : content.toString();
	}

	/**
	 * Replaces the content with the given text.
	 */
	default void convertFromString(String input) {
		setContent(input);
	}

	default boolean isSOAP() {
		return false;
	}
}
