package com.zallador.pg.authmode.handlers.utils;

import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.MessageContextUtils;

import org.apache.synapse.MessageContext;

/**
 * Helpers shared by the outbound authentication mode handlers.
 */
public final class AuthModeHelper {

	private AuthModeHelper() {
	}

	/**
	 * Gives the password of the user configured for the NEW mode of the message's service. At
	 * deployment the password is moved out of the service definition into the password manager
	 * under the service name followed by the user name (see HTTPHeadersCreationHandler).
	 *
	 * @return the password, or null if none is stored
	 * @throws Exception if the password manager cannot read it
	 */
	public static String getPassword(MessageContext synCtx, String user, IPasswordManager passman) throws Exception {
		String serviceName = MessageContextUtils.getServiceName(synCtx);
		return passman.retrievePassword(serviceName + user);
	}
}
