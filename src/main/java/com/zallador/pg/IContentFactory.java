package com.zallador.pg;

import com.zallador.apigateway.api.content.type.IContent;

import java.io.InputStream;

/**
 * Builds IContent from a stream or a byte array. Only the byte-array variant declares no checked
 * exception; the stream variants may throw any exception.
 */
public interface IContentFactory {
	
	public static final String BEAN_NAME = "contentFactory";
	

	/**
	 * Create Content object by String ContentType and stream
	 */
	public IContent createContent(String strContentType, InputStream objParsedInputStream) throws Exception;
	
	/**
	 * Create Content Object with string content type and stream
	 */
	public IContent createContent(String strContentType, InputStream objParsedInputStream, boolean writeTempResponse) throws Exception;

	/**
	 * create content with given content type and byte array
	 */
	public IContent createContent(String sContentType, byte[] byaPayload);

}
