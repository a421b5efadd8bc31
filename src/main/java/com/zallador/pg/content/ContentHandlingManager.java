/*
 * Picks a content handler for a piece of gateway content. The content is first mapped to a
 * ContentType through getContentType and the configured string-to-type map, and that type then
 * selects a handler factory from the factory map. Both maps are supplied through setters and hold
 * the only state, so they must be set before getContentHandler is called.
 */
package com.zallador.pg.content;

import com.zallador.apigateway.api.content.type.ContentHandlerTask;
import com.zallador.apigateway.api.content.type.ContentType;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.apigateway.api.content.type.IContentHandlerFactory;
import com.zallador.pg.content.identification.DefaultPayloadIdentificationHandler;

import java.util.Map;

public class ContentHandlingManager implements IContentHandlingManager {
    private Map<String, ContentType> contentTypeMap;
    private Map<ContentType, IContentHandlerFactory> factoryMap;

    public void setContentTypeMap(Map<String, ContentType> contentTypeMap) {
        this.contentTypeMap = contentTypeMap;
    }

    public Map<String, ContentType> getContentTypeMap() {
        return contentTypeMap;
    }

    public void setFactoryMap(Map<ContentType, IContentHandlerFactory> factoryMap) {
        this.factoryMap = factoryMap;
    }

    /**
     * A null content skips type detection and is looked up under NOCONTENT, so handling of missing
     * content depends on the factory map having a NOCONTENT entry.
     */
    public IContentHandler getContentHandler(IContent content, ContentHandlerTask task) {
        ContentType contentType = ContentType.NOCONTENT;
        if (content != null) {
            contentType = getContentType(content, getContentTypeMap());
        }
        IContentHandlerFactory factory = factoryMap.get(contentType);
        if (factory != null) {
            return factory.getContentHandler(content, task);
        }
        // No factory is registered for the detected type, so callers must handle a null handler.
        return null;
    }

    /**
     * Each call builds a new handler instance rather than sharing one.
     */
    public IContentHandler getDefaultContentHandler() {
        return new DefaultPayloadIdentificationHandler();
    }
    
    public Class getDefaultContentHandlerClass() {
        return DefaultPayloadIdentificationHandler.class;
    }
}
