/*
 * Sets the outbound Authorization header for HTTP Basic authentication on a Synapse message
 * context. handleNewMode looks up a password by handle from the "passman" bean and writes a
 * freshly encoded Basic header. handleIncomingMode forwards the caller's Authorization header, or
 * the stored INCOMING_AUTHORIZATION_HEADER property, and records that credentials were passed. The
 * handler keeps no per-request state, so one eagerly created instance is shared.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.webmethods.sc.LocalizedMessage;

import java.nio.charset.Charset;
import java.util.Map;

import org.apache.axiom.om.util.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class HttpBasicAuthModeHandler implements IHttpAuthModeHandler {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(HttpBasicAuthModeHandler.class, ILoggerProvider.LoggingFacility.ROUTING);
    private static final PGLogger logger = LOG_RES.logger();
    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static HttpBasicAuthModeHandler httpBasicAuthModeHandler = new HttpBasicAuthModeHandler();
    
    private HttpBasicAuthModeHandler() {
    }
    
    public static HttpBasicAuthModeHandler getInstance() {
        return httpBasicAuthModeHandler;
    }
    
    @Override
    public void handleNewMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config, String pwdHandleName) throws Exception {
        logger.debug("0104.0045");
        
    	// The password manager is looked up in the bean registry on every call, not cached.
    	IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
        String password = passman.retrievePassword(pwdHandleName);
        
        // User name and domain come from the outbound config's credentials; only the password
        // comes from the manager.
        addNewAuthHeader(synCtx, config.getCredentials().getUserName(), password, config.getCredentials().getDomain());
    }

    @Override
    public void handleIncomingMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config) throws Exception {
        logger.debug("0104.0046");
        // The request's own header takes priority, and the message property is used only when that
        // header is blank; if both are blank the request fails with a 401 code.
        String authHeader = HttpUtils.getAuthorizationHeader(synCtx);
        if (StringUtils.isBlank(authHeader)) {
            authHeader = (String) synCtx.getProperty("INCOMING_AUTHORIZATION_HEADER");
            if (StringUtils.isBlank(authHeader)) {
                logger.error("0104.0079");
                LocalizedMessage msg = LOG_RES.newMessage("0104.0079");
                HttpUtils.setErrorCode(synCtx, 401);
                throw new BadRequestException(msg.getMessage());
            }
         }
        HttpUtils.getHeaders(synCtx).put("Authorization", authHeader);
        // Execution reaches this point only with a non-blank header, so the flag is set to true.
        boolean credentialsPassed = StringUtils.isNotBlank(authHeader);
        MessageContextUtils.setProperty(synCtx, "CREDENTIALS_PASSED", credentialsPassed);
    }
    
    private void addNewAuthHeader(MessageContext synCtx, String user, String password, String domain) {
        Map<String, String> headers = HttpUtils.getHeaders(synCtx);
        headers.put("Authorization", "Basic " + getBase64EncodedAuthorization(user, password, domain));
    }
    
    
    public static String getBase64EncodedAuthorization(String user, String password, String domain) {
        StringBuilder sbUser = new StringBuilder();
        if (StringUtils.isNotEmpty(domain)) {
            sbUser.append(domain).append("\\");
        }
        if (StringUtils.isNotEmpty(user)) {
            sbUser.append(user);
        }
        
        sbUser.append(":");
        if (StringUtils.isNotEmpty(password)) {
            sbUser.append(password);
        }
        return Base64.encode(sbUser.toString().getBytes(Charset.forName("UTF-8")));
    }

}
