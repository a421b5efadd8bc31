/*
 * Picks a handler for the configured authentication type and calls the handler method that matches
 * the configured authentication mode, on the outbound request. Any exception in this work is
 * logged and turned into a false return value instead of being thrown.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.alias.AuthMode;
import com.zallador.apigateway.api.model.alias.AuthType;
import com.zallador.pg.authmode.handlers.HTTPTransportSecurityOutboundConfig;
import com.zallador.pg.authmode.handlers.IHttpAuthModeHandler;
import com.zallador.pg.authmode.handlers.factory.AuthenticationModeHandlerFactory;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Applies the configured outbound authentication to the request, dispatching
 * on the authentication mode to the handler for the authentication type.
 */
public class HTTPTransportSecurityOutboundMediator extends AbstractMediator {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(HTTPTransportSecurityOutboundMediator.class, ILoggerProvider.LoggingFacility.ROUTING);
    private static final PGLogger logger = LOG_RES.logger();

    private final AuthMode authMode;
    private final AuthType authType;
    private final HTTPTransportSecurityOutboundConfig httpTransportSecurityOutboundConfig;
    private final String pwdHandleName;

    public HTTPTransportSecurityOutboundMediator(AuthMode authMode, AuthType authType, HTTPTransportSecurityOutboundConfig httpTransportSecurityOutboundConfig, String pwdHandleName) {
        this.authMode = authMode;
        this.authType = authType;
        this.httpTransportSecurityOutboundConfig = httpTransportSecurityOutboundConfig;
        this.pwdHandleName = pwdHandleName;
    }



    @Override
    public boolean mediate(MessageContext msgContext) {
        logger.debug("0104.0056");
        boolean processingSucceeded = true;
        try {
            // Removing incoming headers needs no handler: only the Authorization header is
            // dropped, and the mode is ignored.
            if (authType == AuthType.REMOVE_INCOMING_HTTP_HEADERS) {
                HttpUtils.removeHeader(HttpUtils.getHeaders(msgContext), "Authorization");
                return processingSucceeded;
            }
            // With a null mode or type nothing is applied and the mediator still returns true.
            if (authMode != null && authType != null) {
                IHttpAuthModeHandler httpModeHandler = AuthenticationModeHandlerFactory.getInstance().createAuthModeHandler(authType);
                // The mode is stored in the context before dispatch, so it is set even when no
                // handler exists for the type.
                MessageContextUtils.setProperty(msgContext, "OUTBOUND_AUTH_MODE", authMode);
                // The factory may return null for a type, in which case no authentication is
                // applied and true is returned.
                if (null != httpModeHandler) {
                    switch (authMode) {
                        case TRANSPARENT:
                            httpModeHandler.handleTransparentMode(msgContext, httpTransportSecurityOutboundConfig);
                            break;
                        // The three incoming modes share one handler method, so basic auth, OAuth
                        // tokens and JWTs go through the same path.
                        case INCOMING_HTTP_BASIC_AUTH:
                        case INCOMING_OAUTH_TOKEN:
                        case INCOMING_JWT:
                            httpModeHandler.handleIncomingMode(msgContext, httpTransportSecurityOutboundConfig);
                            break;
                        case INCOMING_KERBEROS:
                            httpModeHandler.handleIncomingKerberosMode(msgContext, httpTransportSecurityOutboundConfig);
                            break;
                        // Only the new and delegation modes receive the password handle name.
                        case NEW:
                            httpModeHandler.handleNewMode(msgContext, httpTransportSecurityOutboundConfig, pwdHandleName);
                            break;
                        case DELEGATE_INCOMING:
                            httpModeHandler.handleDelegationMode(msgContext, httpTransportSecurityOutboundConfig, pwdHandleName);
                            break;
                        // Modes not listed here fall through without applying any authentication.
                        default:
                            break;

                    }
                }
            }
        } catch (Exception e) {
            logger.error("0104.0044", e);
            // A failure in the factory or a handler makes mediate return false; the exception is
            // not rethrown.
            processingSucceeded = false;
        }
        logger.debug("0104.0057");
        return processingSucceeded;
    }

}
