package com.zallador.pg.authmode.handlers;

import com.zallador.pg.security.IPasswordManager;

import org.apache.synapse.MessageContext;

/**
 * One handler per authentication scheme. As the implementations here do, a handler throws
 * UnsupportedOperationException for a mode its scheme does not support.
 */
public interface IAuthModeHandler
{
	/**
	 * Handle authentication mode 'incoming' 
	 * 
	 * @param synCtx
	 */
	public void handleIncomingMode(MessageContext synCtx);

	/**
	 * Handle authentication mode 'new'				
	 * 
	 * @param user
	 * @param domain
	 * 
	 */
	public void handleNewMode(MessageContext synCtx, IPasswordManager passman, String user, String domain);

	/*
	 * 
	 * Handle authentication mode 'anonymous'	 
	 * @param synCtx
	 */
	public void handleAnonymousMode(MessageContext synCtx);

	/**
     * Handle authentication mode 'transparent'      
     * 
     * @param synCtx
     */
    public void handleTransparentMode(MessageContext synCtx);
}
