// Stands in for the host server's com.wm.app.b2b.server.AuthenticationManager: signs users in.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.auth.ISCredentials;

/**
 * Checks a user name and password against the {@link UserManager}. The stand-in has no JAAS login.
 */
public class AuthenticationManager {

	/**
	 * @param credentials user name and password
	 * @param request the caller's request context (unused)
	 * @param transport the caller's transport context (unused)
	 * @return the user, or null when the user is unknown or the password wrong
	 */
	public static User authenticate(ISCredentials credentials, Object request, Object transport)
			throws AccessException {
		String name = credentials == null ? null : credentials.getUserName();
		return UserManager.checkPassword(name, credentials == null ? null : credentials.getPassword())
				? UserManager.getUser(name) : null;
	}

	/**
	 * @throws AccessException always: no JAAS login context is available
	 */
	public static User authenticate_JAAS(ISCredentials credentials, Object request, Object transport,
			String loginContext) throws AccessException {
		throw new AccessException("JAAS login context " + loginContext + " is not available");
	}

	public static boolean isJaasEnabled() {
		return false;
	}
}
