/*
 * Fills in default Content-Type and Accept transport headers for REST and OData requests when the
 * consumer did not send them or an earlier step added them programmatically. mediate reads the
 * TRANSPORT_HEADERS map and resolves the configured defaults, optionally through Variables. It
 * then passes that one map to processContentType and processAcceptHeader, which edit it in place.
 * Nothing changes when the map is missing or no Service is in the context. The tracer records the
 * incoming headers, the resolved defaults and the final values, and the mediator always returns
 * true.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.VersioningUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Class representing Set Media Types Mediator
 */
@SupportedServiceTypes( {ServiceType.REST, ServiceType.ODATA} )
public class SetMediaTypeMediator extends AbstractMediator
{
    private static final GatewayLoggingResources LOG_RES =
            new GatewayLoggingResources(SetMediaTypeMediator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
    private static final PGLogger logger = LOG_RES.logger();

    // Configured default Content-Type. When resolveVariable is true it is resolved against each
    // message; otherwise it is used literally.
    private String defaultContentType;
    private String defaultAcceptHeader;
    private boolean resolveVariable;

    @Override
    public boolean mediate(MessageContext msgCtx)
    {
        logger.debugString(() -> "Set Media type policy started");

        // The process methods write their defaults into this map with put; nothing else is stored
        // back into the context.
        Map<String, String> transportHeaders =
                (Map<String, String>)MessageContextUtils.getProperty(msgCtx, "TRANSPORT_HEADERS");

        GatewayTracer tracer = GatewayTracer.instance.get();
        // Incoming header values are read from "incoming.transport.headers" and passed as
        // suppliers, so the lookup is left to the tracer; an absent header yields an empty string.
        tracer.input("Content-Type",
                () -> HttpUtils.getHeaderValue(
                        (Map<String, String>)MessageContextUtils
                                .getProperty(msgCtx, "incoming.transport.headers"),
                        "Content-Type", ""));
        tracer.input("Accept",
                () -> HttpUtils.getHeaderValue(
                        (Map<String, String>)MessageContextUtils
                                .getProperty(msgCtx, "incoming.transport.headers"),
                        "Accept", ""));

        // Each local is assigned exactly once, in one branch, which keeps them effectively final
        // so the tracer lambdas below can capture them.
        String resolvedContentType;
        String resolvedAcceptHeader;
        if(resolveVariable)
        {
            // Variables are built from this message context, so the same configured default can
            // resolve differently for each request.
            Variables variables = VariableFactory.createVariables(msgCtx);
            resolvedContentType = variables.resolveVariable(defaultContentType);
            resolvedAcceptHeader = variables.resolveVariable(defaultAcceptHeader);
        }
        else
        {
            resolvedContentType = defaultContentType;
            resolvedAcceptHeader = defaultAcceptHeader;
        }

        // Headers are only changed when a service is present in the context
        boolean shldChangeContentType;

        Service service = MessageContextUtils.getService(msgCtx);
        if(service == null)
        {
            shldChangeContentType = false;
            logger.trace("0103.0013");
        }
        else
        {
            shldChangeContentType = true;
        }

        // A null header map or a missing service skips both process methods. When the map is null,
        // the final tracing below reports null for both headers.
        if(transportHeaders != null && shldChangeContentType)
        {
            tracer.output("resolvedContentType", () -> resolvedContentType);
            tracer.output("resolvedAcceptHeader", () -> resolvedAcceptHeader);

            processContentType(transportHeaders, msgCtx, service, resolvedContentType);
            processAcceptHeader(transportHeaders, msgCtx, service, resolvedAcceptHeader);
        }

        logger.debugString(() -> "Set Media type policy finished");

        tracer.output("Content-Type", () -> transportHeaders != null ? transportHeaders.get("Content-Type") : null);
        tracer.output("Accept", () -> transportHeaders != null ? transportHeaders.get("Accept") : null);

        return true;
    }

    private void processContentType(Map<String, String> transportHeaders, MessageContext msgCtx, Service service,
            String resolvedContentType)
    {
        String contentTypeFromConsumer = HttpUtils.getHeaderValue(transportHeaders, "Content-Type", null);
        String isContentTypeProgramaticallyAdded = (String)MessageContextUtils
                .getProperty(msgCtx, "pg.isContentType.added");

        // A consumer-supplied Content-Type is kept unless "pg.isContentType.added" is exactly
        // "true", which marks it as programmatically added and so replaceable. For example,
        // application/xml without the flag stays, while the same value with the flag and a default
        // of application/json becomes application/json.
        if(contentTypeFromConsumer != null && !"true".equals(isContentTypeProgramaticallyAdded))
        {
            logger.debug("0103.0017", new Object[]{"Content-Type", contentTypeFromConsumer});
        }
        else if(StringUtils.isNotEmpty(resolvedContentType))
        {
            // The service display name and correlation ID are only needed for the debug message,
            // so this check skips that work when debug logging is off.
            if(logger.isDebugEnabled())
            {
                String displayName = VersioningUtils.getServiceNameWithVersion(service);

                logger.debug("0103.0014", new Object[]{resolvedContentType, displayName,
                        PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx)});
            }
            transportHeaders.put("Content-Type", resolvedContentType);
        }
        else
        {
            // Reached when no header is kept and the resolved default is null or empty; the map is
            // left unchanged.
            logger.debug("0103.0016", new Object[]{"Content-Type"});
        }
    }

    private void processAcceptHeader(Map<String, String> transportHeaders, MessageContext msgCtx,
            Service service, String resolvedAcceptHeader)
    {
        String acceptFromConsumer = HttpUtils.getHeaderValue(transportHeaders, "Accept", null);
        String isAcceptHeaderProgramaticallyAdded = (String)MessageContextUtils
                .getProperty(msgCtx, "pg.isAccept.added");

        // Same rule as for Content-Type, with "pg.isAccept.added" deciding whether a consumer
        // Accept value may be overwritten.
        if(acceptFromConsumer != null && !"true".equals(isAcceptHeaderProgramaticallyAdded))
        {
            logger.debug("0103.0017", new Object[]{"Accept header", acceptFromConsumer});
        }
        else if(StringUtils.isNotEmpty(resolvedAcceptHeader))
        {
            if(logger.isDebugEnabled())
            {
                String displayName = VersioningUtils.getServiceNameWithVersion(service);
                logger.debug("0103.0015", new Object[]{resolvedAcceptHeader, displayName,
                        PGUuidStringGenerator.getCorrelationIDFromMsgCntx(msgCtx)});
            }
            transportHeaders.put("Accept", resolvedAcceptHeader);
        }
        else
        {
            logger.debug("0103.0016", new Object[]{"Accept header"});
        }
    }

    public String getDefaultContentType()
    {
        return defaultContentType;
    }

    public void setDefaultContentType(String defaultContentType)
    {
        this.defaultContentType = defaultContentType;
    }

    public String getDefaultAcceptHeader()
    {
        return defaultAcceptHeader;
    }

    public void setDefaultAcceptHeader(String defaultAcceptHeader)
    {
        this.defaultAcceptHeader = defaultAcceptHeader;
    }

    public void setResolveVariable(boolean resolveVariable)
    {
        this.resolveVariable = resolveVariable;
    }
}
