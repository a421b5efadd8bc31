/*
 * Applies the configured outbound authentication to a request on its way out. The constructor
 * fixes an auth mode, an auth type, a config object and a password handle name. mediate either
 * strips the incoming Authorization header, or gets a handler for the auth type from a factory
 * bean and calls the handler method that matches the auth mode. Any exception is logged and turned
 * into a false return.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.alias.AuthMode;
import com.zallador.apigateway.api.model.alias.AuthType;
import com.zallador.pg.authmode.handlers.HTTPTransportSecurityOutboundConfig;
import com.zallador.pg.authmode.handlers.IHttpAuthModeHandler;
import com.zallador.pg.authmode.handlers.factory.BaseAuthenticationModeHandlerFactory;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.RuntimeHttpUtils;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Outbound authentication mediator.
 *
 */
public class HTTPTransportSecurityOutboundMediator extends AbstractMediator
{
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
            HTTPTransportSecurityOutboundMediator.class, ILoggerProvider.LoggingFacility.ROUTING);
    private static final ILogger logger = LOG_RES.logger();

    /**
     * Picks the handler method in mediate; when null, no handler runs, though header removal still
     * works.
     */
    private final AuthMode authMode;
    private final AuthType authType;
    private final HTTPTransportSecurityOutboundConfig httpTransportSecurityOutboundConfig;
    /**
     * Passed only to the new and delegation modes; the other modes get just the config.
     */
    private final String pwdHandleName;

    public HTTPTransportSecurityOutboundMediator(final AuthMode authMode, final AuthType authType,
                                                 final HTTPTransportSecurityOutboundConfig httpTransportSecurityOutboundConfig, final String pwdHandleName)
    {
        this.authMode = authMode;
        this.authType = authType;
        this.httpTransportSecurityOutboundConfig = httpTransportSecurityOutboundConfig;
        this.pwdHandleName = pwdHandleName;
    }

    @Override
    public boolean mediate(final MessageContext msgContext)
    {
        logger.debug("0104.0056");
        boolean processingSucceeded = true;

        // SUCCESS is reported before the work starts and is replaced with FAILURE in the catch
        // block.
        GatewayTracer.instance.get().output("Result", () -> "SUCCESS");
        try
        {
            // If authType is REMOVE_INCOMING_HTTP_HEADERS, remove any incoming Authorization header;
            // no further processing is done in this case.

            if (authType == AuthType.REMOVE_INCOMING_HTTP_HEADERS)
            {
                // Only the Authorization header is dropped, and true is returned without looking
                // at authMode or the factory.
                RuntimeHttpUtils.removeHeader(RuntimeHttpUtils.getRequestHeaders(msgContext), "Authorization");
                return processingSucceeded;
            }

            // With either value null the request passes unchanged and true is returned; this check
            // also keeps the switch from getting a null enum.
            if (authMode != null && authType != null)
            {
                final BaseAuthenticationModeHandlerFactory authModeHandlerFactory = (BaseAuthenticationModeHandlerFactory) ConfigProvider
                        .getInstance().getBeanProvider().getBean("AuthenticationModeHandlerFactory");
                final IHttpAuthModeHandler httpModeHandler = authModeHandlerFactory.createAuthModeHandler(authType);
                // Set before the handler null check, so the mode is recorded even when the factory
                // yields no handler.
                msgContext.setProperty("OUTBOUND_AUTH_MODE", authMode);

                if (httpModeHandler != null)
                {
                    // The three incoming-credential modes share handleIncomingMode, while Kerberos
                    // has its own method.
                    switch (authMode)
                    {
                        case NEW:
                            httpModeHandler.handleNewMode(msgContext, httpTransportSecurityOutboundConfig, pwdHandleName);
                            break;
                        case DELEGATE_INCOMING:
                            httpModeHandler.handleDelegationMode(msgContext, httpTransportSecurityOutboundConfig, pwdHandleName);
                            break;
                        case TRANSPARENT:
                            httpModeHandler.handleTransparentMode(msgContext, httpTransportSecurityOutboundConfig);
                            break;
                        case INCOMING_HTTP_BASIC_AUTH:
                        case INCOMING_OAUTH_TOKEN:
                        case INCOMING_JWT:
                            httpModeHandler.handleIncomingMode(msgContext, httpTransportSecurityOutboundConfig);
                            break;
                        case INCOMING_KERBEROS:
                            httpModeHandler.handleIncomingKerberosMode(msgContext, httpTransportSecurityOutboundConfig);
                            break;
                        // Any other mode leaves the request untouched but still counts as success.
                        default:
                            break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions from the bean lookup, the cast or a handler all land here and make the
            // mediator return false instead of rethrowing.
            GatewayTracer.instance.get().output("Result", () -> "FAILURE");
            logger.error("0104.0044", e);
            processingSucceeded = false;
        }

        logger.debug("0104.0057");
        return processingSucceeded;
    }
}
