/*
 * Sets HTTP Basic authorization on the outbound request through a single shared instance. New mode
 * looks up a password by handle from the "passman" bean and writes an auth header from the
 * configured user name, that password and the domain. Incoming mode forwards the caller's
 * Authorization header. When that header is blank, it falls back to the
 * INCOMING_AUTHORIZATION_HEADER message property, and when both are blank it sets 401 and throws
 * BadRequestException. Tracer output always shows a masked header value.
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

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public final class HttpBasicAuthModeHandler implements IHttpAuthModeHandler {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(HttpBasicAuthModeHandler.class, ILoggerProvider.LoggingFacility.ROUTING);
    private static ILogger logger = LOG_RES.logger();

    private HttpBasicAuthModeHandler() {

    }

    public static HttpBasicAuthModeHandler getInstance() {
        return httpBasicAuthModeHandler;
    }

    /**
     * Created once during class initialization, after the logging fields above. The constructor is
     * private, so getInstance is the only way to reach a handler.
     */
    private static HttpBasicAuthModeHandler httpBasicAuthModeHandler = new HttpBasicAuthModeHandler();

    @Override
    public void handleNewMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config,
            String pwdHandleName) throws Exception {
        logger.debug("0104.0045");
        // The password manager is looked up from the bean provider on every call rather than held
        // in a field.
        final IPasswordManager passman = (IPasswordManager) ConfigProvider.getInstance().getBeanProvider().getBean("passman");
        final String password = passman.retrievePassword(pwdHandleName);
        // config.getCredentials() must be non-null; a config built without credentials fails here
        // with a NullPointerException.
        RuntimeHttpUtils.addNewAuthHeader(synCtx, config.getCredentials().getUserName(), password,
                config.getCredentials().getDomain());
        GatewayTracer.instance.get().output("Authorization Header", () -> "Authorization: Basic *************");
    }

    @Override
    public void handleIncomingMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config) throws Exception {
        logger.debug("0104.0046");

        // The header is read before the fallback, so the traced user name comes from the original
        // request header even when the property is used later.
        String  authHeader = RuntimeHttpUtils.getAuthorizationHeader(synCtx);
        // A separate final copy is needed because the lambda requires an effectively final
        // variable, while authHeader may be reassigned below.
        final String finalAuthHeader = authHeader;
        GatewayTracer.instance.get().input("User name from Authorization header", () -> RuntimeHttpUtils.getUser(finalAuthHeader));

        if (StringUtils.isBlank(authHeader)) {
            authHeader = (String) synCtx.getProperty("INCOMING_AUTHORIZATION_HEADER");
            if(StringUtils.isBlank(authHeader)){
                logger.error("0104.0079");
                RuntimeHttpUtils.setErrorCode(synCtx, 401);
                throw new BadRequestException(LOG_RES.getLocalizedMessage("0104.0079"));
            }
        }
        // Writing the header back also covers the fallback case, where the value came from the
        // message property rather than the request.
        RuntimeHttpUtils.getRequestHeaders(synCtx).put("Authorization", authHeader);
        // Blank values have already thrown above, so this is always true when reached.
        boolean credentialsPassed = StringUtils.isNotBlank(authHeader);
        synCtx.setProperty("CREDENTIALS_PASSED", credentialsPassed);
        GatewayTracer.instance.get().output("Authorization Header", () -> "Authorization: Basic *************");
    }

}
