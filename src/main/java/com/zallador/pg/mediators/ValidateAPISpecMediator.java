/*
 * Supplies BaseValidateAPISpecMediator with the message content and with validators for cookies,
 * query and path parameters, content types and schemas, for SOAP, REST and GraphQL services. The
 * content wrapper depends on the kind of message context. Each validator comes from its class's
 * getInstance, except the schema delegator.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.content.ContentHandlerUtils;
import com.zallador.pg.content.WebServicesContent;
import com.zallador.pg.mediators.reqrespval.ContentTypesValidator;
import com.zallador.pg.mediators.reqrespval.CookieParamsValidator;
import com.zallador.pg.mediators.reqrespval.IAPISpecValidator;
import com.zallador.pg.mediators.reqrespval.PathParamsValidator;
import com.zallador.pg.mediators.reqrespval.QueryParamsValidator;
import com.zallador.pg.mediators.reqrespval.SchemaValidationDelegator;
import com.zallador.pg.service.type.SupportedServiceTypes;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

@SupportedServiceTypes( {ServiceType.SOAP, ServiceType.REST, ServiceType.GRAPHQL} )
public class ValidateAPISpecMediator extends BaseValidateAPISpecMediator
{
    @Override
    IContent getContent(final MessageContext synCtx)
    {
        IContent content;

        // Axis2 message contexts that are not doing REST carry web services (SOAP) content
        if(synCtx instanceof Axis2MessageContext && !((Axis2MessageContext)synCtx).getAxis2MessageContext().isDoingREST())
        {
            // The SOAP content wrapper is built directly around the Axis2 context.
            content = new WebServicesContent((Axis2MessageContext)synCtx);
        }
        else
        {
            // Every other context, including an Axis2 context doing REST, gets its content from
            // ContentHandlerUtils.
            content = ContentHandlerUtils.getContent(synCtx);
        }

        return content;
    }

    @Override
    IAPISpecValidator getCookieParamsValidator()
    {
        return CookieParamsValidator.getInstance();
    }

    @Override
    IAPISpecValidator getSchemaValidationDelegator()
    {
        // A new SchemaValidationDelegator is created on each call, unlike the other validators.
        return new SchemaValidationDelegator();
    }

    @Override
    IAPISpecValidator getQueryParamsValidator()
    {
        return QueryParamsValidator.getInstance();
    }

    @Override
    IAPISpecValidator getPathParamsValidator()
    {
        return PathParamsValidator.getInstance();
    }

    @Override
    IAPISpecValidator getContentTypeValidator()
    {
        return ContentTypesValidator.getInstance();
    }
}
