/*
 * Ensures an outbound request carries a JWT Authorization header in incoming mode. If the request
 * already has a bearer token, nothing changes. Otherwise the INCOMING_AUTHORIZATION_HEADER message
 * property is copied as-is into the Authorization header, and an empty property ends the request
 * with a 401 code and a BadRequestException.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.HttpUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class JwtOutboundHandler implements IHttpAuthModeHandler {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(JwtOutboundHandler.class,
            ILoggerProvider.LoggingFacility.ROUTING);
    private static final PGLogger logger = LOG_RES.logger();
    /**
     * Eagerly created shared instance; unlike the other handlers, this class declares no private
     * constructor.
     */
    private static JwtOutboundHandler jwtOutboundHandler = new JwtOutboundHandler();

    public static JwtOutboundHandler getInstance() {
        return jwtOutboundHandler;
    }

    @Override
    public void handleIncomingMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config) throws Exception {

        String jwt = HttpUtils.getBearerToken(synCtx);
        if (StringUtils.isEmpty(jwt)) {
            String authHeader = (String) synCtx.getProperty("INCOMING_AUTHORIZATION_HEADER");

            if (StringUtils.isEmpty(authHeader)) {
                logger.error("0104.0078");
                LocalizedMessage msg = LOG_RES.newMessage("0104.0078");
                HttpUtils.setErrorCode(synCtx, 401);
                throw new BadRequestException(msg.getMessage());
            }
            // The property value becomes the whole header with no "Bearer " prefix added, so it is
            // sent exactly as stored.
            addNewAuthHeader(synCtx, authHeader);
        }
    }

    private void addNewAuthHeader(MessageContext synCtx, String authHeader) {
        Map<String, String> headers = HttpUtils.getHeaders(synCtx);
        headers.put("Authorization", authHeader);
    }

}
