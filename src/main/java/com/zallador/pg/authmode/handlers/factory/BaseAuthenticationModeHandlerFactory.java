/*
 * Maps an outbound auth type to the shared handler instance returned by that handler's
 * getInstance: HTTP basic, OAuth2 or JWT.
 */
package com.zallador.pg.authmode.handlers.factory;

import com.zallador.apigateway.api.model.alias.AuthType;
import com.zallador.pg.authmode.handlers.HttpBasicAuthModeHandler;
import com.zallador.pg.authmode.handlers.IHttpAuthModeHandler;
import com.zallador.pg.authmode.handlers.JwtOutboundHandler;
import com.zallador.pg.authmode.handlers.OAuth2OutboundHandler;

/**
 * Instantiates the appropriate outbound authentication handler based on
 * the auth type chosen.
 */
public class BaseAuthenticationModeHandlerFactory {

    /**
     * Bean name constant for this factory.
     */
    public static final String BEAN_NAME = "AuthenticationModeHandlerFactory";

    public IHttpAuthModeHandler createAuthModeHandler(final AuthType authType) {

        IHttpAuthModeHandler httpAuthModeHandler = null;

        switch (authType) {

            case HTTP_BASIC:
                httpAuthModeHandler = HttpBasicAuthModeHandler.getInstance();
                break;


            case OAUTH2:
                httpAuthModeHandler = OAuth2OutboundHandler.getInstance();
                break;

            case JWT:
                httpAuthModeHandler = JwtOutboundHandler.getInstance();
                break;

            // Any other auth type yields null, so callers must check the result; a null authType
            // makes the switch itself throw NullPointerException.
            default:
                break;
        }

        return httpAuthModeHandler;
    }

}
