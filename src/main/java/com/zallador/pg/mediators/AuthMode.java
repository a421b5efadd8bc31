package com.zallador.pg.mediators;

/**
 
 * incoming.	This string indicates that the authentication headers of the incoming request should be used in any outgoing request to the backend server.
 * new.			This string indicates that the authentication headers specified by this task should override any authentication headers of the incoming request prior to forwarding of the request.
 * anonymous.	This string indicates that the request should be forwarded to the backend server without adding any authentication headers to the transport headers.
 * transparent.	This string is used for authentication with Kerberos. The header supplied by the user is used in the outbound call.
 * 
 *
 */

public enum AuthMode {
	/**
	 * ALIAS has no case in AuthModeMediator, so there it falls to the default and no handler
	 * method is called; the mode is still recorded.
	 */
	INCOMING, NEW, ANONYMOUS,TRANSPARENT,ALIAS,DELEGATION
}
