/*
 * Chooses a JSON content handler by task. Validation and masking each get a new handler object,
 * identification gets the shared jsonPathHandler bean from BeanConfigUtil, and any other task gets
 * null.
 */
package com.zallador.pg.content.factory;

import com.zallador.apigateway.api.content.type.ContentHandlerTask;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.apigateway.api.content.type.IContentHandlerFactory;
import com.zallador.pg.content.identification.JSONPathHandler;
import com.zallador.pg.content.masking.JSONPathMaskingHandler;
import com.zallador.pg.content.validation.handlers.JSONSchemaValidator;
import com.zallador.pg.init.BeanConfigUtil;

public class JSONContentHandlerFactory implements IContentHandlerFactory {

    @Override
    public IContentHandler getContentHandler(IContent apigwContent, ContentHandlerTask task) {

        // The content argument is not used; only the task decides the handler. Callers must
        // therefore deal with a null return for tasks that have no JSON handler.
        switch(task){
            case PAYLOAD_VALIDATION:
                return new JSONSchemaValidator();
            case PAYLOAD_MASKING:
                return new JSONPathMaskingHandler();
            case PAYLOAD_IDENTIFICATION:
                return (JSONPathHandler)BeanConfigUtil.getInstance().getBean("jsonPathHandler");
            default:
                return null;
        }

    }

}
