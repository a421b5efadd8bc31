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
	 * Gives the password of the user configured for the NEW mode of the message's service. The
	 * secure alias stored under "pg.alias.name" comes first (its secret is kept under the alias
	 * name, see SecureAliasesManager). If there is no alias, or no password for it, the key built
	 * at deployment from the service name followed by the user name is tried (see
	 * HTTPHeadersCreationHandler).
	 *
	 * @return the password, or null if none is stored
	 * @throws Exception if the password manager cannot read it
	 */
	public static String getPassword(MessageContext synCtx, String user, IPasswordManager passman) throws Exception {
		String passwd = null;
		String aliasName = (String) MessageContextUtils.getProperty(synCtx, "pg.alias.name");
		if (aliasName != null) {
			passwd = passman.retrievePassword(aliasName);
		}
		if (passwd == null) {
			String serviceName = MessageContextUtils.getServiceName(synCtx);
			passwd = passman.retrievePassword(serviceName + user);
		}
		return passwd;
	}
}
