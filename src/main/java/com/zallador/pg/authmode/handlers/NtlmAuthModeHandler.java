/*
 * Handles NTLM authentication modes by putting credentials in the server's current InvokeState,
 * reached by reflection, instead of on the message. Incoming mode takes user, password and domain
 * from the request's Authorization header and then removes it. New mode looks up the configured
 * user's password. Transparent mode sets a flag in the invoke state and stamps the invoke time,
 * and anonymous mode is refused. A second set of overloads serves the HTTP transport security
 * outbound config and refuses, with status 401, a request that brings no credentials.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.authmode.handlers.utils.AuthModeHelper;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.mediators.HTTPHeadersMediator;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.MessageContextUtils;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class NtlmAuthModeHandler implements IAuthModeHandler, IHttpAuthModeHandler
{

    private final static PGLoggingResources LOG_RES = new PGLoggingResources(HTTPHeadersMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS); 
	private static final WmJournalLogger logger = LOG_RES.logger();
	
	private static IAuthModeHandler authModeHandler = null;
	
    @Override
    public void handleAnonymousMode(MessageContext synCtx)
    {
        throw new UnsupportedOperationException(LOG_RES.newMessage("0070.0088").getMessage());
    }

	@Override
	public void handleIncomingMode(MessageContext synCtx)
	{				
		final String authHeader = HttpUtils.getAuthorizationHeader(synCtx);
		final boolean credentialsPassed = StringUtils.isNotBlank(authHeader);
		// If parsing or storing fails, the failure is only logged and the header is still removed.
		if (credentialsPassed)
		{
			try
			{
				String[] userPassword = HttpUtils.getUserAndPassword(authHeader);
				String user = userPassword[0];
				String password = userPassword[1];
				// getUserAndPassword gives user, password and domain at indices 0, 1 and 2.
				String domain = userPassword[2];
				setNTLMCredentials(user, password, domain);
			}
			catch (Exception e)
			{
				logger.error("0070.0082", e);
			}
			final Map<String, String> headers = HttpUtils.getHeaders(synCtx);
			HttpUtils.removeHeader(headers, "Authorization");
		}
		// Records whether a non-blank header arrived, not whether the credentials could be stored.
		MessageContextUtils.setProperty(synCtx, "CREDENTIALS_PASSED", credentialsPassed);
	
	}

	@Override
	public void handleTransparentMode(MessageContext synCtx)
	{
		try {
			// If setting the flag throws, the invoke time is not stamped and the header check is
			// skipped; the exception is only logged.
			setMediatorInTransparentMode();
			// Stored as epoch milliseconds.
			MessageContextUtils.setProperty(synCtx, "NTLM_REQ_INVOKE_TIME", System.currentTimeMillis());
			final String authHeader = HttpUtils.getAuthorizationHeader(synCtx);
			// Only a blank or absent header leads to SKIP_EVENT_PUBLISH; a request that has a
			// header leaves that property untouched.
			if (StringUtils.isBlank(authHeader)) {
				handleNonPremptiveScenario(synCtx);
			}
		}
		catch (Exception exc)
		{
			logger.error("0070.0089", exc);
		}
	}

	@Override
	public void handleNewMode(MessageContext synCtx, IPasswordManager passman, String user, String domain)
	{
		// With no password manager nothing is stored.
		if (passman != null)
		{
			String endPoint;
			String passwd;
			try
			{
				passwd = AuthModeHelper.getPassword(synCtx, user, passman);
				// An empty or null password stores nothing and, unlike the Basic handler, logs no
				// warning.
				if (!StringUtils.isEmpty(passwd))
				{
					setNTLMCredentials(user, passwd, domain);
				}
				
			}
			catch (Exception e)
			{
				// The endpoint serves only the log entry; it stays null when the context or its To
				// address is absent.
				endPoint = null;
				if (synCtx != null)
				{					
					if (synCtx.getTo() != null)
					{
						endPoint = synCtx.getTo().getAddress();
					}
				}
				logger.error("0070.0041", new Object[]
				{ endPoint, AuthMode.NEW, e.getMessage() }, e);
								
			}
		}

	}
	
	/**
     * @param synCtx
     */
    private void handleNonPremptiveScenario(MessageContext synCtx)
    {
        MessageContextUtils.setProperty(synCtx, "SKIP_EVENT_PUBLISH", true);        
    }

	
	/**
     * Stores the credentials as private data of the current InvokeState
     * 
     * @param user
     * @param domain
     */
    private void setNTLMCredentials(String user, String password, String domain) throws Exception
    {
        // The class is loaded by name at run time, so this throws ClassNotFoundException when it
        // is not on the classpath; every reflective failure propagates to the caller.
        Class invokeStateCls = Class.forName("com.wm.app.b2b.server.InvokeState");

        Class[] cls = new Class[0];
        Method currentInvokeStateMeth = invokeStateCls.getDeclaredMethod("getCurrentState", cls);
        Object[] nullarg = new Object[0];
        // getCurrentState is static, so reflection ignores the class object passed as the target.
        Object InvokeStateInstance = currentInvokeStateMeth.invoke(invokeStateCls, nullarg);

        Class<?>[] args = new Class[2];
        args[0] = String.class;
        args[1] = Object.class;

        Method setPrivateDataMethod = invokeStateCls.getDeclaredMethod("setPrivateData", args);

        Object[] paramsarr = new Object[2];
        // Mediator-User, Mediator-Domain and Mediator-Pass are set in turn on the current invoke
        // state, reusing one argument array; the values are passed without null checks.
        paramsarr[0] = "Mediator-User";
        paramsarr[1] = user;
        setPrivateDataMethod.invoke(InvokeStateInstance, paramsarr);

        paramsarr[0] = "Mediator-Domain";
        paramsarr[1] = domain;
        setPrivateDataMethod.invoke(InvokeStateInstance, paramsarr);

        paramsarr[0] = "Mediator-Pass";
        paramsarr[1] = password;
        setPrivateDataMethod.invoke(InvokeStateInstance, paramsarr);
    }

	private void setMediatorInTransparentMode() throws Exception {
		// Same reflective lookup as setNTLMCredentials, but it stores only
		// Mediator-TransparentMode, as Boolean true.
		Class invokeStateCls = Class.forName("com.wm.app.b2b.server.InvokeState");

		Class[] cls = new Class[0];
		Method currentInvokeStateMeth = invokeStateCls.getDeclaredMethod("getCurrentState", cls);
		Object[] nullarg = new Object[0];
		Object InvokeStateInstance = currentInvokeStateMeth.invoke(invokeStateCls, nullarg);

		Class<?>[] args = new Class[2];
		args[0] = String.class;
		args[1] = Object.class;

        Method setPrivateDataMethod = invokeStateCls.getDeclaredMethod("setPrivateData", args);
		Object[] paramsarr = new Object[2];
		paramsarr[0] = "Mediator-TransparentMode";
		paramsarr[1] = true;
		setPrivateDataMethod.invoke(InvokeStateInstance, paramsarr);
	}

	   
   /**
    * Lazily created shared handler, guarded by the class lock.
    */
   public static synchronized IAuthModeHandler getInstance()
    {
        if (authModeHandler == null)
        {
            authModeHandler = new NtlmAuthModeHandler();
        }
        return authModeHandler;
    }

	/**
	 * Outbound NTLM for the transport security policy: the user name and domain come from the
	 * configured credentials, the password is looked up by its handle. The credentials reach the
	 * transport through the current invoke state, not through a header on the message.
	 */
	@Override
	public void handleNewMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config, String pwdHandleName)
			throws Exception
	{
		logger.debug("0104.0051");
		// The password manager bean is fetched on every call; if it is missing, passman is null
		// and a NullPointerException reaches the caller.
		IPasswordManager passman = (IPasswordManager) ConfigUtil.getInstance().getBean("passman");
		String password = passman.retrievePassword(pwdHandleName);
		// User name and domain come from the config's credentials, and the password from the
		// handle lookup.
		setNTLMCredentials(config.getCredentials().getUserName(), password, config.getCredentials().getDomain());
	}

	/**
	 * Passes on the credentials of the incoming Authorization header, or of the header kept in
	 * INCOMING_AUTHORIZATION_HEADER by earlier authentication mediators; without either the
	 * status is 401 and the request is refused.
	 */
	@Override
	public void handleIncomingMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config) throws Exception
	{
		logger.debug("0104.0052");
		String authHeader = HttpUtils.getAuthorizationHeader(synCtx);
		// With no header on the request, it falls back to the header kept in the
		// INCOMING_AUTHORIZATION_HEADER context property.
		if (StringUtils.isEmpty(authHeader))
		{
			authHeader = (String) synCtx.getProperty("INCOMING_AUTHORIZATION_HEADER");
			if (StringUtils.isEmpty(authHeader))
			{
				logger.error("0104.0079");
				// The status is set before throwing, so the response carries 401 although the
				// exception is a BadRequestException.
				HttpUtils.setErrorCode(synCtx, 401);
				throw new BadRequestException(LOG_RES.newMessage("0104.0079").getMessage());
			}
		}
		// Past the checks above the header is non-empty but can still be blank, for example "  ";
		// then nothing is stored and CREDENTIALS_PASSED is false.
		boolean credentialsPassed = StringUtils.isNotBlank(authHeader);
		if (credentialsPassed)
		{
			String[] userAndPassword = HttpUtils.getUserAndPassword(authHeader);
			// A null parse result stores no credentials, but the header is still removed.
			if (userAndPassword != null)
			{
				setNTLMCredentials(userAndPassword[0], userAndPassword[1], userAndPassword[2]);
			}
			// Taken from the request headers here, whereas handleIncomingMode(MessageContext) uses
			// HttpUtils.getHeaders.
			Map<String, String> headers = HttpUtils.getRequestHeaders(synCtx);
			HttpUtils.removeHeader(headers, "Authorization");
		}
		MessageContextUtils.setProperty(synCtx, "CREDENTIALS_PASSED", credentialsPassed);
	}

	/**
	 * Stores no credentials; only sets the Mediator-TransparentMode flag.
	 */
	@Override
	public void handleTransparentMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config) throws Exception
	{
		logger.debug("0104.0053");
		// Unlike handleTransparentMode(MessageContext), this stamps no invoke time, makes no
		// SKIP_EVENT_PUBLISH check and lets exceptions propagate.
		setMediatorInTransparentMode();
	}
}
