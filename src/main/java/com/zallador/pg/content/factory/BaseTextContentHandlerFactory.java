/*
 * Picks the handler for plain-text payloads by task. Identification returns the text bean from the
 * config provider, and masking returns a new text masking handler on each call. The content
 * argument is ignored.
 */
package com.zallador.pg.content.factory;

import com.zallador.apigateway.api.content.type.ContentHandlerTask;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.apigateway.api.content.type.IContentHandlerFactory;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.identification.TextHandler;
import com.zallador.pg.content.masking.TextMaskingHandler;

public class BaseTextContentHandlerFactory implements IContentHandlerFactory {

    public BaseTextContentHandlerFactory() {
    }

    @Override
    public IContentHandler getContentHandler(IContent iContent,
            ContentHandlerTask task) {

        switch (task) {
        case PAYLOAD_IDENTIFICATION:
            return (TextHandler)ConfigProvider.getInstance().getBeanProvider().getBean(TextHandler.BEAN_NAME);
        case PAYLOAD_MASKING:
            return new TextMaskingHandler();
        default:
            // Validation and every other task fall through to null, because no text validation
            // case is given.
            return null;
        }
    }
}
