package com.zallador.pg.authmode.handlers.factory;

import com.zallador.apigateway.api.model.alias.AuthType;
import com.zallador.apigateway.api.model.alias.IssuerAuthScheme;
import com.zallador.apigateway.api.model.alias.SOAPAuthType;
import com.zallador.pg.authmode.handlers.BasicAuthModeHandler;
import com.zallador.pg.authmode.handlers.IAuthModeHandler;
import com.zallador.pg.authmode.handlers.IHttpAuthModeHandler;
import com.zallador.pg.authmode.handlers.ISOAPAuthTypeHandler;
import com.zallador.pg.authmode.handlers.KerberosAuthModeHandlerStub;
import com.zallador.pg.authmode.handlers.KerberosMessageOutboundHandler;
import com.zallador.pg.authmode.handlers.KerberosTransportOutboundHandler;
import com.zallador.pg.authmode.handlers.NtlmAuthModeHandler;
import com.zallador.pg.authmode.handlers.NoAuthModeHandler;
import com.zallador.pg.authmode.handlers.WSSUsernameOutboundHandler;
import com.zallador.pg.mediators.AuthScheme;

/**
 * Factory implementation for creating IHttpAuthModeHandlers that handles the
 * authentication mode of the Mediator.
 */
public final class AuthenticationModeHandlerFactory extends BaseAuthenticationModeHandlerFactory {

	/**
	 * The singleton instance of this class.
	 */
	private static AuthenticationModeHandlerFactory factory = null;
		
	/**
	 * Constructor
	 */
	private AuthenticationModeHandlerFactory() {
		// Do not allow this class to be instantiated.
	}

	/**
	 * Retrieves an authorization mode handler that is appropriate to the
	 * authorization type specified.
	 * 
	 * @param authType
	 *            The authorization type.
	 * @return The authorization mode handler.
	 */
	public IHttpAuthModeHandler createAuthModeHandler(AuthType authType) {

		// The base factory is asked first. Its non-null result wins, so the cases below apply only
		// to types it does not handle.
		IHttpAuthModeHandler httpAuthModeHandler =
				super.createAuthModeHandler(authType);
		if (httpAuthModeHandler != null) {
			return httpAuthModeHandler;
		}

		// If the base factory returns null for a null authType, this switch throws a
		// NullPointerException.
		switch (authType) {
		case KERBEROS:
			httpAuthModeHandler = KerberosTransportOutboundHandler.getInstance();			
			break;
		case NTLM:
			httpAuthModeHandler = (IHttpAuthModeHandler) NtlmAuthModeHandler.getInstance();
			break;
		// Any other type returns null, so callers must check for it.
		default:
			break;
		}

		return httpAuthModeHandler;

	}

	/**
	 * Retrieves the handler of the authentication mode mediator for a communication auth
	 * scheme: basic, NTLM and Kerberos have their own; the others send no credentials.
	 * 
	 * @param scheme
	 *            The auth scheme.
	 * @return The authorization mode handler.
	 */
	public IAuthModeHandler createAuthModeHandler(AuthScheme scheme) {
		switch (scheme) {
		case BASICAUTH:
			return BasicAuthModeHandler.getInstance();
		case NTLM:
			return NtlmAuthModeHandler.getInstance();
		case KERBEROS:
			return KerberosAuthModeHandlerStub.getInstance();
		default:
			return NoAuthModeHandler.getInstance();
		}
	}

	/**
	 * Retrieves an authorization type handler that is appropriate to the
	 * local policy SOAP authorization type specified.
	 * 
	 * @param authType
	 *            The authorization type.
	 * @return The authorization type handler.
	 */
	public ISOAPAuthTypeHandler createSOAPAuthModeHandler(SOAPAuthType authType) {

		ISOAPAuthTypeHandler soapAuthTypeHandler = null;

		// A null authType throws a NullPointerException here. Types other than KERBEROS and
		// WSS_USERNAME give null.
		switch (authType) {

			case KERBEROS:
				soapAuthTypeHandler = KerberosMessageOutboundHandler.getInstance();
				break;
			case WSS_USERNAME:
				soapAuthTypeHandler = WSSUsernameOutboundHandler.getInstance();			
				break;
			default:
				break;
		}
	    
		return soapAuthTypeHandler;

	}
	
	/**
	 * Retrieves an authorization issuer auth scheme handler that is appropriate to the
	 * issuer auth scheme type specified.
	 * 
	 * @param authScheme
	 *            The authorization scheme type.
	 * @return The authorization issuer auth scheme type.
	 */
	public ISOAPAuthTypeHandler createIssuerAuthModeHandler(IssuerAuthScheme authScheme) {

		ISOAPAuthTypeHandler soapAuthTypeHandler = null;

		// Only KERBEROS has a handler. Any other scheme, including null, returns null.
		if (authScheme == IssuerAuthScheme.KERBEROS) {
			soapAuthTypeHandler = KerberosMessageOutboundHandler.getInstance();
		}
		
		return soapAuthTypeHandler;

	}
	
	/**
	 * Returns the singleton instance of this class.
	 * 
	 * @return the singleton instance of this class.
	 */
	public static AuthenticationModeHandlerFactory getInstance() {
		// The instance is created lazily, on the first call.
		if (factory == null) {
			factory = new AuthenticationModeHandlerFactory();
		}
		return factory;
	}
}
