/*
 * A contract for the manager that picks content handlers by content and task. It is stored in the
 * bean provider under BEAN_NAME. Its default method maps a content's type to a ContentType,
 * falling back to NOCONTENT.
 */
package com.zallador.pg.content;

import com.zallador.apigateway.api.content.type.ContentHandlerTask;
import com.zallador.apigateway.api.content.type.ContentType;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;

import java.util.Map;

public interface IContentHandlingManager
{

	final static String BEAN_NAME = "ContentHandlingManager";

	public IContentHandler getContentHandler(IContent content, ContentHandlerTask task);

	public IContentHandler getDefaultContentHandler();
	public Class getDefaultContentHandlerClass();

	public Map<String, ContentType> getContentTypeMap();

	/**
	 * Looks up the exact content-type header first, then the base content type. For example, a
	 * header with parameters that misses in the map can still match by its base type. Null content
	 * or a miss on both gives NOCONTENT, never null.
	 */
	public default ContentType getContentType(IContent content, Map<String, ContentType> contentTypeMap)
	{
		ContentType contentType = ContentType.NOCONTENT;
		if (content != null)
		{
			String contentTypeHeader = content.getContentType();
			contentType = contentTypeMap.get(contentTypeHeader);	
			if (contentType == null) {
				String customContentType = content.getBaseContentType();
				if (customContentType != null) {
					contentType = contentTypeMap.get(customContentType);
				}
			}

			if (contentType == null)
			{
				contentType = ContentType.NOCONTENT;
			}
		}
		return contentType;
	}
}
