/*
 * Maps a content-handler task to the handler used for JSON payloads. Identification comes from a
 * shared bean looked up through the config provider's bean provider. Masking and validation get a
 * new handler on every call. The content argument is not consulted, so only the task decides which
 * handler is returned.
 */
package com.zallador.pg.content.factory;

import com.zallador.apigateway.api.content.type.ContentHandlerTask;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.apigateway.api.content.type.IContentHandlerFactory;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.identification.JSONPathHandler;
import com.zallador.pg.content.masking.JSONPathMaskingHandler;
import com.zallador.pg.content.validation.handlers.JSONSchemaValidator;

public class BaseJSONContentHandlerFactory implements IContentHandlerFactory {

    public BaseJSONContentHandlerFactory() {
    }

    @Override
    public IContentHandler getContentHandler(IContent iContent,
            ContentHandlerTask task) {

        switch (task) {
        case PAYLOAD_IDENTIFICATION:
            return (JSONPathHandler) ConfigProvider.getInstance().getBeanProvider().getBean(JSONPathHandler.BEAN_NAME);
        case PAYLOAD_MASKING:
            return new JSONPathMaskingHandler();
        case PAYLOAD_VALIDATION:
            return new JSONSchemaValidator();
        default:
            // Any other task yields null, so callers must check the result before using it.
            return null;
        }
    }
}
