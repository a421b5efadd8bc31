/*
 * Chooses the handler for XML payloads by task: identification comes from a bean, and masking from
 * a new default masking handler. The content argument plays no part.
 */
package com.zallador.pg.content.factory;

import com.zallador.apigateway.api.content.type.ContentHandlerTask;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.apigateway.api.content.type.IContentHandlerFactory;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.masking.DefaultPayloadMaskingHandler;

public class BaseXMLContentHandlerFactory implements IContentHandlerFactory {

    public BaseXMLContentHandlerFactory() {
    }

    @Override
    public IContentHandler getContentHandler(IContent iContent,
            ContentHandlerTask task) {
        switch (task) {
        case PAYLOAD_IDENTIFICATION:
            // The bean is looked up by a literal name and cast to the interface type. The JSON and
            // text factories instead use the BEAN_NAME constant of a concrete class.
            return (IContentHandler) ConfigProvider.getInstance().getBeanProvider().getBean("defaultPayloadIdentificationHandler");
        case PAYLOAD_MASKING:
            return new DefaultPayloadMaskingHandler();
        default:
            return null;
        }
    }
}
