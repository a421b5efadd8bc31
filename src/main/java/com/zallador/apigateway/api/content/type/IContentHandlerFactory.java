package com.zallador.apigateway.api.content.type;

/**
 * Gives the handler for one task on one kind of content; null when the task is not supported.
 */
public interface IContentHandlerFactory {

	IContentHandler getContentHandler(IContent content, ContentHandlerTask task);
}
