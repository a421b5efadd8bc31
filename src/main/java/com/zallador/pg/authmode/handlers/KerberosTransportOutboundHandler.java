/*
 * Prepares Kerberos authentication on the HTTP transport for outbound calls, using one shared
 * instance. Depending on the mode, it takes the principal password from the password manager, or
 * the principal name and password from the incoming Authorization header. It then asks the
 * outbound security handler bean to send a Kerberos token. The incoming Kerberos mode instead
 * copies the incoming Authorization header onto the request headers unchanged. Every mode records
 * inputs and a masked Authorization output with the gateway tracer.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.security.IOutboundISSecurityHandler;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.UsernamePassword;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public final  class KerberosTransportOutboundHandler implements IHttpAuthModeHandler {

	 private static final GatewayLoggingResources LOG_RES =  new GatewayLoggingResources( KerberosTransportOutboundHandler.class, ILoggerProvider.LoggingFacility.ROUTING );
	 private static final PGLogger logger = LOG_RES.logger();
	 private static KerberosTransportOutboundHandler kerberosTransportOutboundHandler= new KerberosTransportOutboundHandler();
	
	 private KerberosTransportOutboundHandler() {
		
	}

	public void handleNewMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config, String pwdHandleName) throws Exception {
		logger.debug("0104.0047");
		IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
		String password = passman.retrievePassword(pwdHandleName);
		// Unlike the message-level handler, the stored password is set even when it is empty or
		// null.
		config.getKerberosConfig().setPrincipalPassword(password);
		IOutboundISSecurityHandler	handler =(IOutboundISSecurityHandler) BeanConfigUtil.getInstance().getBean("OutboundSecurityISHandler");
		// The last argument is false here and in incoming mode, and true only in
		// handleDelegationMode.
		handler.sendKerberosToken(synCtx, config.getKerberosConfig(), false);
		
		
		  // The traced header is a fixed masked text, so no token value is recorded.
		  GatewayTracer.instance.get()
      .output(
          "Authorization Header", () -> "Authorization: Kerberos *************");


	}
	
	public static KerberosTransportOutboundHandler getInstance() {
		return kerberosTransportOutboundHandler;
	}

	@Override
	public void handleDelegationMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config, String pwdHandleName) throws Exception {
		logger.debug("0104.0049");
		// The trace input supplier reads the raw incoming Authorization header.
		GatewayTracer.instance.get()
        .input(
            "Kerberos token from Authorization header", () -> HttpUtils.getAuthorizationHeader(synCtx));
		
		
		IOutboundISSecurityHandler	handler =(IOutboundISSecurityHandler) BeanConfigUtil.getInstance().getBean("OutboundSecurityISHandler");
		IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
		String password = passman.retrievePassword(pwdHandleName);
		config.getKerberosConfig().setPrincipalPassword(password);
		handler.sendKerberosToken(synCtx, config.getKerberosConfig(), true);
		GatewayTracer.instance.get()
		.output(
				"Authorization Header", () -> "Authorization: Kerberos *************");
		
	}
	
	@Override
	public void handleIncomingMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config) throws Exception {
		logger.debug("0104.0048");
		// Get the Authorization header of the request
	    String authHeader = HttpUtils.getAuthorizationHeader(synCtx);
	    // The copy exists because the tracer lambda needs an effectively final variable. It holds
	    // the header from before the property fallback below, so the traced user comes from that
	    // value.
	    String finalAuthHeader = authHeader;

	    GatewayTracer.instance.get()
	    .input(
	        "User name from Authorization header", () -> RuntimeHttpUtils.getUser(finalAuthHeader));

	    if (StringUtils.isEmpty(authHeader)) {
	      authHeader = (String) synCtx.getProperty("INCOMING_AUTHORIZATION_HEADER");
	    }

	    // check if Authorization is present or not in incoming request
	    // if not then send 401
	    boolean credentialsPassed = StringUtils.isNotBlank(authHeader);

	    if (!credentialsPassed) {
	      HttpUtils.setErrorCode(synCtx, 401);
	      throw new BadRequestException("0104.0079");
	    }

	    Map<String, String> headers = HttpUtils.getRequestHeaders(synCtx);
	    // Removes the incoming Authorization entry from the request header map before the Kerberos
	    // token is sent.
	    HttpUtils.removeHeader(headers, "Authorization");
	    UsernamePassword userAndPassword = HttpUtils.getUsernamePassword(authHeader);
	    // An unparsable header leaves the configured principal name and password unchanged.
	    if (userAndPassword != null) {
	    	config.getKerberosConfig().setPrincipalName(userAndPassword.getUserName());
	    	config.getKerberosConfig().setPrincipalPassword(userAndPassword.getPassword());
	    }

	    IOutboundISSecurityHandler handler =
	        (IOutboundISSecurityHandler)
	            BeanConfigUtil.getInstance().getBean("OutboundSecurityISHandler");
	    // Any failure while sending the token becomes HTTP 401 and a bad-request error that wraps
	    // the cause.
	    try {
	    	handler.sendKerberosToken(synCtx, config.getKerberosConfig(), false);
	    	 GatewayTracer.instance.get()
	         .output(
	             "Authorization Header", () -> "Authorization: Kerberos *************");
	    } catch (Exception exception) {
	      HttpUtils.setErrorCode(synCtx, 401);
	      throw new BadRequestException("0104.0079", exception);
	    }
	}

@Override
public void handleIncomingKerberosMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config)
    throws Exception {
	
  // Get the Authorization header of the request
  String authHeader = HttpUtils.getAuthorizationHeader(synCtx);
  // Effectively final copy for the tracer lambda, taken before the property fallback.
  String finalAuthHeader = authHeader;
  GatewayTracer.instance.get()
  .input(
      "Kerberos token from Authorization header", () -> finalAuthHeader);

  if (StringUtils.isEmpty(authHeader)) {
    authHeader = (String) synCtx.getProperty("INCOMING_AUTHORIZATION_HEADER");
  }

  // check if Authorization is present or not in incoming request
  // if not then send 401
  boolean credentialsPassed = StringUtils.isNotBlank(authHeader);

  if (!credentialsPassed) {
    HttpUtils.setErrorCode(synCtx, 401);
    throw new BadRequestException("0104.0079");
  }
  Map<String, String> headers = HttpUtils.getRequestHeaders(synCtx);
  // The incoming header, including a value recovered from the message property, is written onto
  // the request headers; no new token is sent in this mode.
  headers.put("Authorization", authHeader);
  GatewayTracer.instance.get()
  .output(
      "Authorization Header", () -> "Authorization: Kerberos *************");

}
	
	
}
