/*
 * Forwards a caller's bearer JWT on the outbound request. If the request already carries a bearer
 * token, the headers are left as they are. Otherwise the INCOMING_AUTHORIZATION_HEADER message
 * property is written as the Authorization header. If that property is empty too, the handler sets
 * 401 and throws BadRequestException. The class is not final and has the implicit public
 * constructor, so instances besides the one from getInstance can be created and subclasses can use
 * the protected logging fields.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class JwtOutboundHandler implements IHttpAuthModeHandler {

    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(JwtOutboundHandler.class, ILoggerProvider.LoggingFacility.ROUTING);
    protected static ILogger logger = LOG_RES.logger();

    public static JwtOutboundHandler getInstance() {
        return jwtOutboundHandler;
    }

    /**
     * Shared instance created once when the class initializes.
     */
    private static JwtOutboundHandler jwtOutboundHandler = new JwtOutboundHandler();

    @Override
    public void handleIncomingMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config) throws Exception {
        final String jwt = RuntimeHttpUtils.getBearerToken(synCtx);

        // The masked input trace is emitted even when no bearer token is present.
        GatewayTracer.instance.get().input("Bearer token from Authorization header", () -> "Authorization: Bearer *************");

        if (StringUtils.isEmpty(jwt)) {
            final String authHeader = (String) synCtx.getProperty("INCOMING_AUTHORIZATION_HEADER");

            if (StringUtils.isEmpty(authHeader)) {
                logger.error("0104.0078");
                RuntimeHttpUtils.setErrorCode(synCtx, 401);
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0104.0078"));
            }
            // The property value is copied verbatim with no "Bearer " prefix added, so it must
            // already hold the complete header value, scheme included.
            addNewAuthHeader(synCtx, authHeader);
            // The output trace runs only on the fallback path; when a token was already present
            // nothing is rewritten or traced as output.
            GatewayTracer.instance.get().output("Authorization Header", () -> "Authorization: Bearer *************");
        }
    }

    private void addNewAuthHeader(MessageContext synCtx, String authHeader) {
        final Map<String, String> headers = RuntimeHttpUtils.getRequestHeaders(synCtx);
        headers.put("Authorization", authHeader);
    }

}
