/*
 * Content that holds nothing: every setter ignores its input, and the getters report the NOCONTENT
 * type with a null parser and null content.
 */
package com.zallador.pg.content;

import com.zallador.apigateway.api.content.type.ContentType;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.ParserTypes;

public class NullContent implements IContent {
	public void setContentType(String contentType) {
	}
	@Override
	public void setContent(Object input) {
	}
	public void setEncoding(String encoding) {
	}
	
	@Override
	public String getContentType() {
		return ContentType.NOCONTENT.toString();
	}
	public ParserTypes getParserType() {
		return null;
	}
	@Override
	public Object getContent() {
		return null;
	}

}
