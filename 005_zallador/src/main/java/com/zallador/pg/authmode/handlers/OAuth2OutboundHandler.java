/*
 * Writes an OAuth2 bearer Authorization header on outbound requests. handleNewMode takes the token
 * from the "passman" password manager by handle name. handleIncomingMode keeps a bearer token
 * already on the request; otherwise it falls back to the INCOMING_OAUTH2_TOKEN message property,
 * and fails with a 401 code when that is empty too. Both paths that write a header go through
 * addNewAuthHeader, which replaces any existing Authorization entry.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.HttpUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class OAuth2OutboundHandler implements IHttpAuthModeHandler {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(OAuth2OutboundHandler.class,
            ILoggerProvider.LoggingFacility.ROUTING);
    private static final PGLogger logger = LOG_RES.logger();
    private static OAuth2OutboundHandler oAuth2OutboundHandler = new OAuth2OutboundHandler();

    private OAuth2OutboundHandler() {
    }

    public static OAuth2OutboundHandler getInstance() {
        return oAuth2OutboundHandler;
    }

    @Override
    public void handleNewMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config, String pwdHandleName)
            throws Exception {
        logger.debug("0104.0050");

        IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
        // The stored value for this handle is the token itself, and it is sent without further
        // processing.
        String oauth2Token = passman.retrievePassword(pwdHandleName);
        addNewAuthHeader(synCtx, oauth2Token);
    }

    private void addNewAuthHeader(MessageContext synCtx, String oauthToken) {
        Map<String, String> headers = HttpUtils.getHeaders(synCtx);
        // The scheme prefix is added here, so both the stored token and the property hold raw
        // tokens; e.g. token abc becomes "Bearer abc".
        headers.put("Authorization", "Bearer " + oauthToken);
    }

    @Override
    public void handleIncomingMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config) throws Exception {
        logger.debug("0104.0074");

        String oauth2Token = HttpUtils.getBearerToken(synCtx);
        // isEmpty is used, not isBlank, so a whitespace-only bearer token counts as present and
        // the request is left unchanged.
        if (StringUtils.isEmpty(oauth2Token)) {
            oauth2Token = (String) synCtx.getProperty("INCOMING_OAUTH2_TOKEN");

            if (StringUtils.isEmpty(oauth2Token)) {
                logger.error("0104.0073");
                LocalizedMessage msg = LOG_RES.newMessage("0104.0073");
                HttpUtils.setErrorCode(synCtx, 401);
                throw new BadRequestException(msg.getMessage());
            }
            addNewAuthHeader(synCtx, oauth2Token);
        }
    }
}
