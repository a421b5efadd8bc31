/*
 * Handles HTTP Basic authentication modes for a mediated message. Incoming mode only records in
 * CREDENTIALS_PASSED whether the request has a non-blank Authorization header. New mode looks up
 * the configured user's password and writes a new Basic Authorization header. Anonymous mode is
 * inherited from NoAuthModeHandler, and transparent mode is refused. getInstance returns one
 * shared handler.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.authmode.handlers.utils.AuthModeHelper;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.mediators.HTTPHeadersMediator;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Map;

import org.apache.axiom.om.util.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class BasicAuthModeHandler extends NoAuthModeHandler implements IAuthModeHandler
{
	private final static PGLoggingResources LOG_RES = new PGLoggingResources(HTTPHeadersMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	private static final WmJournalLogger logger = LOG_RES.logger();

	/**
	 * Its own lazy singleton, separate from the one in NoAuthModeHandler.
	 */
	private static IAuthModeHandler authModeHandler = null;

	@Override
	public void handleIncomingMode(MessageContext synCtx)
	{

		final String authHeader = HttpUtils.getAuthorizationHeader(synCtx);
		final boolean credentialsPassed = StringUtils.isNotBlank(authHeader);
		MessageContextUtils.setProperty(synCtx, "CREDENTIALS_PASSED", credentialsPassed);
	}

	@Override
	public void handleNewMode(MessageContext synCtx, IPasswordManager passman, String user, String domain)
	{

		// With no password manager nothing happens and no header is added.
		if (passman != null)
		{
			String endPoint;
			String passwd;
			try
			{
				passwd = AuthModeHelper.getPassword(synCtx, user, passman);
				// An empty password only logs a warning; the request goes on without a new
				// Authorization header and keeps any header it already had.
				if (StringUtils.isEmpty(passwd))
				{
					logger.warn("0070.0001", user);
				}
				if (!StringUtils.isEmpty(passwd))
				{
					addNewAuthHeader(synCtx, user, passwd, domain);
				}

			}
			catch (Exception e)
			{
				// The endpoint serves only the log entry and stays null when the context or its To
				// address is absent; the exception is logged, not rethrown.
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

	
	@Override
    public void handleTransparentMode(MessageContext synCtx)
    {
        throw new UnsupportedOperationException(LOG_RES.newMessage("0070.0090").getMessage());        
    }

	public static synchronized IAuthModeHandler getInstance()
	{
		if (authModeHandler == null)
		{
			authModeHandler = new BasicAuthModeHandler();
		}
		return authModeHandler;
	}

	private void addNewAuthHeader(MessageContext synCtx, String user, String password, String domain)
	{
		final Map<String, String> headers = HttpUtils.getHeaders(synCtx);
		// Put into the header map HttpUtils returns for the context, replacing any entry under the
		// same key.
		headers.put("Authorization", "Basic " + getBase64EncodedAuthorization(user, password, domain));
	}

	/**
	 * Returns the base64 encoded string [domain\]userName[:password]
	 * 
	 * @param userName
	 * @param password
	 * @param domain
	 * @return
	 */
	public static String getBase64EncodedAuthorization(String userName, String password, String domain)
	{
		final StringBuilder sbUser = new StringBuilder();
		if (StringUtils.isNotEmpty(domain))
		{
			sbUser.append(domain).append("\\");
		}
		sbUser.append(userName);
		if (StringUtils.isNotEmpty(password))
		{
			sbUser.append(":").append(password);
		}

		// The bytes come from the platform default charset.
		return Base64.encode(sbUser.toString().getBytes());
	}
}
