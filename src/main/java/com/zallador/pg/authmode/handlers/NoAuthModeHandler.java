/*
 * Handler for anonymous mode: it removes the Authorization header and marks credentials as passed.
 * It throws UnsupportedOperationException for incoming, new and transparent modes.
 * BasicAuthModeHandler extends it to inherit the anonymous behaviour.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.MessageContextUtils;

import java.util.Map;

import org.apache.synapse.MessageContext;

public class NoAuthModeHandler implements IAuthModeHandler
{
	private final static PGLoggingResources LOG_RES = new PGLoggingResources(NoAuthModeHandler.class, PGLoggingResources.LoggingFacility.MEDIATORS);

	private static IAuthModeHandler authModeHandler = null;

	@Override
	public void handleAnonymousMode(MessageContext synCtx)
	{

		final Map<String, String> headers = HttpUtils.getHeaders(synCtx);
		HttpUtils.removeHeader(headers, "Authorization");
		// Set to true after the header is removed, unlike the incoming handlers, which set it from
		// whether a header is present.
		MessageContextUtils.setProperty(synCtx, "CREDENTIALS_PASSED", true);
	}

	@Override
	public void handleIncomingMode(MessageContext synCtx)
	{
		throw new UnsupportedOperationException(LOG_RES.newMessage("0070.0091").getMessage());		
	}

	@Override
	public void handleNewMode(MessageContext synCtx, IPasswordManager passman, String user, String domain)
	{
		throw new UnsupportedOperationException(LOG_RES.newMessage("0070.0092").getMessage());		
	}
	
	@Override
	public void handleTransparentMode(MessageContext synCtx)
	{
		throw new UnsupportedOperationException(LOG_RES.newMessage("0070.0093").getMessage());		
	}

	/**
	 * Lazily creates one shared handler; synchronized so concurrent first calls get the same
	 * instance.
	 */
	public static synchronized IAuthModeHandler getInstance()
	{
		if (authModeHandler == null)
		{
			authModeHandler = new NoAuthModeHandler();
		}
		return authModeHandler;
	}
}
