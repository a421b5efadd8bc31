/*
 * Sets an OAuth2 bearer Authorization header on the outbound request through a single shared
 * instance. New mode reads a token from the "passman" bean under the given handle and writes it as
 * "Bearer <token>". Incoming mode keeps the caller's bearer token if there is one. Otherwise it
 * takes a bare token from the INCOMING_OAUTH2_TOKEN message property and writes it with the same
 * prefix, or sets 401 and throws BadRequestException when that is empty too. Both modes trace only
 * a masked header.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public final class OAuth2OutboundHandler implements IHttpAuthModeHandler {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(OAuth2OutboundHandler.class, ILoggerProvider.LoggingFacility.ROUTING);
    private static ILogger logger = LOG_RES.logger();

    private OAuth2OutboundHandler() {

    }

    public static OAuth2OutboundHandler getInstance() {
        return oAuth2OutboundHandler;
    }

    /**
     * Built once at class initialization; the private constructor makes getInstance the only
     * access path.
     */
    private static OAuth2OutboundHandler oAuth2OutboundHandler = new OAuth2OutboundHandler();

    @Override
    public void handleNewMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config,
            String pwdHandleName) throws Exception {
        logger.debug("0104.0050");

        final IPasswordManager passman = (IPasswordManager) ConfigProvider.getInstance().getBeanProvider().getBean("passman");
        // The stored secret for the handle is used directly as the bearer token value.
        final String oauth2Token = passman.retrievePassword(pwdHandleName);

        addNewAuthHeader(synCtx, oauth2Token);
        GatewayTracer.instance.get().output("Authorization", () -> "Authorization: Bearer *************");
    }

    private void addNewAuthHeader(MessageContext synCtx, String oauthToken) {
        final Map<String, String> headers = RuntimeHttpUtils.getRequestHeaders(synCtx);
        // Prefixes the raw token, so a token abc becomes the header value "Bearer abc". Any
        // existing Authorization entry is replaced.
        headers.put("Authorization", "Bearer " + oauthToken);
    }

    @Override
    public void handleIncomingMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config) throws Exception {
        logger.debug("0104.0074");
        String oauth2Token = RuntimeHttpUtils.getBearerToken(synCtx);
        GatewayTracer.instance.get().input("Bearer token from Authorization header", () -> "Authorization: Bearer *************");

        if(StringUtils.isEmpty(oauth2Token)){
            // Unlike the JWT handler's fallback, this property is expected to hold a bare token,
            // because addNewAuthHeader adds the "Bearer " prefix itself.
            oauth2Token = (String) synCtx.getProperty("INCOMING_OAUTH2_TOKEN");
            if(StringUtils.isEmpty(oauth2Token)){
                logger.error("0104.0073");
                RuntimeHttpUtils.setErrorCode(synCtx, 401);
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0104.0073"));
            }
            // The header is rewritten only on the fallback path; a token already present in the
            // request stays in its original header.
            addNewAuthHeader(synCtx, oauth2Token);
        }
        // The masked output trace is emitted on both paths, whether the token came from the
        // request or from the property.
        GatewayTracer.instance.get().output("Authorization", () -> "Authorization: Bearer *************");
    }
}
