package com.zallador.pg.authmode.handlers;

import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.UsernamePassword;
import com.webmethods.sc.LocalizedMessage;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * Authentication mode handler for the Authentication mode : NTLM.
 */
public final class NtlmAuthModeHandler implements IHttpAuthModeHandler {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			NtlmAuthModeHandler.class,
			ILoggerProvider.LoggingFacility.ROUTING);
	
	private static final PGLogger logger = LOG_RES.logger();

	/**
	 * The singleton instance of this class.
	 */
	private static com.zallador.pg.authmode.handlers.NtlmAuthModeHandler ntlmAuthModeHandler = new com.zallador.pg.authmode.handlers.NtlmAuthModeHandler();

	/**
	 * Private constructor to hide the default constructor of this class.
	 */
	private NtlmAuthModeHandler() {
	}

	/**
	 * Retrieves the singleton instance of this class.
	 * 
	 * @return the singleton instance of this class.
	 */
	public static com.zallador.pg.authmode.handlers.NtlmAuthModeHandler getInstance() {
		// The single instance is created when the class loads, so every caller shares it.
		return ntlmAuthModeHandler;
	}

	/**
	 * Implementation of authentication mode NTLM. This method relies on Java Reflection.
	 * 
	 * @param synCtx
	 *            The Synapse {@link MessageContext}.
	 * @param config The HTTP transport security configuration.
	 * @param pwdHandleName The password handle name.
	 * @throws Exception if an error occurs.
	 */
	@Override
	public void handleNewMode(MessageContext synCtx,
			HTTPTransportSecurityOutboundConfig config, String pwdHandleName)
			throws Exception {
		// Outbound NTLM takes the user name and domain from the configured credentials. Only the
		// password is looked up, by its handle.
		logger.debug("0104.0051");
		// get the password handler
		
		IPasswordManager passman = (IPasswordManager)
				 BeanConfigUtil.getInstance().getBean("passman");
		String password = passman.retrievePassword(pwdHandleName);

		// The credentials reach the transport through the current invoke state, not through a
		// header on the message.
		setNTLMCredentials(config.getCredentials().getUserName(), password,
				config.getCredentials().getDomain());
		
		 // The trace shows a masked header, so the password is never written out. The supplier
		 // builds the text only when the tracer asks for it.
		 GatewayTracer.instance.get().output("Authorization Header",
				 () -> "Authorization: NTLM *************");
			
		
	}

	/**
	 * This method is called for servicing request for the virtual native services with NTLM
	 * Authentication mode.
	 * @param synCtx The Synapse {@link MessageContext}.
	 * @param config The HTTP transport security configuration.
	 * @throws Exception if an error occurs.
	 */
	@Override
	public void handleIncomingMode(MessageContext synCtx,
			HTTPTransportSecurityOutboundConfig config) throws Exception {
		logger.debug("0104.0052");

		String authHeader = HttpUtils.getAuthorizationHeader(synCtx);
		// This copy is needed because authHeader is reassigned below, and a lambda may only
		// capture an effectively final variable.
		String authHeaderFinal = authHeader;
		GatewayTracer.instance.get().input("User name from Authorization header",
				() -> RuntimeHttpUtils.getUser(authHeaderFinal));

		// Earlier authentication mediators remove the Authorization header and keep it in the
		// INCOMING_AUTHORIZATION_HEADER property, so that property is the fallback.
		if(StringUtils.isEmpty(authHeader)){
			authHeader = (String) synCtx.getProperty(
					"INCOMING_AUTHORIZATION_HEADER");
			if (StringUtils.isEmpty(authHeader)) {
				logger.error("0104.0079");
				LocalizedMessage msg =LOG_RES.newMessage("0104.0079");
				// The 401 status is recorded before the throw, so the error response carries it.
				HttpUtils.setErrorCode(synCtx, 401);
				throw new BadRequestException(
						msg.getMessage());
			}
		}
	
		// Past the checks above the header is non-empty. A header of only whitespace still gives
		// false here, so no credentials are set.
		boolean credentialsPassed = StringUtils.isNotBlank(authHeader);
		
		if(credentialsPassed){
			UsernamePassword userAndPassword = HttpUtils.getUserAndPassword(authHeader);
			// If the header cannot be parsed, no credentials are set, but the header is still
			// removed and CREDENTIALS_PASSED stays true.
			if(userAndPassword!=null){
				setNTLMCredentials(userAndPassword.getUserName(), userAndPassword.getPassword(), userAndPassword.getDomainName());
				
			}
		
			Map<String, String> headers = HttpUtils.getRequestHeaders(synCtx);
			// The client's header is dropped from the request headers. The credentials are now
			// held in the invoke state.
			HttpUtils.removeHeader(headers, "Authorization");
		}
		
		MessageContextUtils.setProperty(synCtx, "CREDENTIALS_PASSED", credentialsPassed);
		
		GatewayTracer.instance.get().output("Authorization Header",
				() -> "Authorization: NTLM *************");
	}
			
	/**
	 * Implementation of the interface method. This method sets the mediator into a transparent mode.
	 * We rely on Java Reflection for this.
	 * 
	 * @param synCtx
	 *            The Synapse {@link MessageContext}.
	 * @param config The HTTP transport security configuration.
	 * @throws Exception
	 *             If an error occurs.
	 */
	@Override
	public void handleTransparentMode(MessageContext synCtx,
			HTTPTransportSecurityOutboundConfig config) throws Exception {
		logger.debug("0104.0053");
		// Transparent mode stores no credentials. It only sets the Mediator-TransparentMode flag.
		setMediatorInTransparentMode();
	}

	/**
	 * Sets the NTLM credentials e.g. username, a password and domain name into the current
	 * invoke state.
	 * 
	 * @param user
	 *            The user name.
	 * @param password
	 *            The password.
	 * @param domain
	 *            The domain name.
	 * @throws Exception
	 *             If an error occurs.
	 */
	private void setNTLMCredentials(String user, String password, String domain) throws Exception {
		   // InvokeState is resolved by name when called, so its absence shows up here as a
		   // ClassNotFoundException.
		   Class invokeStateCls = Class.forName("com.wm.app.b2b.server.InvokeState");
		   Class[] cls = new Class[0];
		   Method currentInvokeStateMeth =
		      invokeStateCls.getDeclaredMethod("getCurrentState", cls);
		   Object[] nullarg = new Object[0];
		   // Method.invoke ignores the receiver only for a static method, so this call needs
		   // getCurrentState to be static.
		   Object invokeStateInstance = currentInvokeStateMeth.invoke(invokeStateCls, nullarg);
		   
		   Class[] args = new Class[2];
		   args[0] = String.class;
		   args[1] = Object.class;
		   Method setPrivateDataMethod =
		      invokeStateCls.getDeclaredMethod("setPrivateData", args);
		   Object[] paramsarr = new Object[2];
		   // The same argument array is reused for each setPrivateData call, with the key and
		   // value overwritten each time.
		   paramsarr[0] = "Mediator-User";
		   paramsarr[1] = user;
		   setPrivateDataMethod.invoke(invokeStateInstance, paramsarr);
		   
		   
		   // The domain is written only when it is non-empty. Otherwise any Mediator-Domain value
		   // already on the state is left as it is.
		   if (StringUtils.isNotEmpty(domain)) {
			   paramsarr[0] = "Mediator-Domain";
			   paramsarr[1] = domain;
			   setPrivateDataMethod.invoke(invokeStateInstance, paramsarr);
		   }
		   
		   paramsarr[0] = "Mediator-Pass";
		   paramsarr[1] = password;
		   setPrivateDataMethod.invoke(invokeStateInstance, paramsarr);
		   
	}

	/**
	 * This implementation method sets the mediator into a transparent mode.  We rely on Java Reflection
	 * for this.
	 * 
	 * @throws Exception
	 *             If an error occurs.
	 */
	private void setMediatorInTransparentMode() throws Exception {
		Class invokeStateCls = Class.forName("com.wm.app.b2b.server.InvokeState");
		Class[] cls = new Class[0];
		Method currentInvokeStateMeth =
				invokeStateCls.getDeclaredMethod("getCurrentState", cls);
		Object[] nullarg = new Object[0];
		Object invokeStateInstance = currentInvokeStateMeth.invoke(invokeStateCls, nullarg);

		Class[] args = new Class[2];
		args[0] = String.class;
		args[1] = Object.class;
		Method setPrivateDataMethod =
				invokeStateCls.getDeclaredMethod("setPrivateData", args);
		Object[] paramsarr = new Object[2];
		paramsarr[0] = "Mediator-TransparentMode";
		paramsarr[1] = Boolean.TRUE;
		setPrivateDataMethod.invoke(invokeStateInstance, paramsarr);

	}	

}
