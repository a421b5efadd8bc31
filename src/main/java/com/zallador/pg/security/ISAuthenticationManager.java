/*
 * Authenticates users against the webMethods Integration Server, either by user name and password,
 * optionally within a domain, or through a JAAS Kerberos login. Each path builds ISCredentials,
 * calls AuthenticationManager and turns a non-null User into true. An AccessException on the
 * password paths, or any exception on the Kerberos path, is rethrown as a PGException carrying the
 * user name. On success the user becomes the current invoke-state user: always on the Kerberos
 * path, and on the password paths only when watt.server.auth.skipForMediator is true.
 */
package com.zallador.pg.security;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.security.kerberos.KerberosInfo;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.util.Config;
import com.wm.util.Values;

import org.apache.synapse.MessageContext;

/**
 *
 * Its implementation is related to webMethods Integration Server.
 *
 *
 */
public class ISAuthenticationManager implements IAuthenticationManager {

	/**
	 * Check if the supplied user is authorized/ authenticated.
	 *
	 * @param username
	 * @param password
	 * @return true if the user is authenticated, otherwise false
	 */
	@Override
	public boolean isUserAuthenticated(String username, char[] password) {
		boolean isAuthenticated = false;
        ISCredentials creds = ISCredentials.create(username, password);
        User user;

        try {
            user = AuthenticationManager.authenticate(creds, null, null);
            // The current user is set only when this server property is true; it defaults to false
            // when unset.
            if (Config.getBooleanProperty(false, "watt.server.auth.skipForMediator")) {
                InvokeState.setCurrentUser(user);
            }
        } catch (AccessException e) {
            throw new PGException(getClass(), e, "0050.0408", new Object[]{username});
        }

        isAuthenticated = (user != null) ? true : false;

		return isAuthenticated;
    }

	public boolean isUserAuthenticated(String username, char[] password, String domainName) {
		boolean isAuthenticated = false;
        ISCredentials creds = ISCredentials.create(username, password);
        // A null domain leaves the credentials' domain unset, which makes this behave like the
        // two-argument overload.
        if (domainName != null) {
			creds.setDomainName(domainName);
		}
        User user;

        try {
            user = AuthenticationManager.authenticate(creds, null, null);
            if (Config.getBooleanProperty(false, "watt.server.auth.skipForMediator")) {
                InvokeState.setCurrentUser(user);
            }
        } catch (AccessException e) {
            throw new PGException(getClass(), e, "0050.0408", new Object[]{username});
        }

        isAuthenticated = (user != null) ? true : false;

		return isAuthenticated;
    }

	/**
	 * Checks if JAAS is enabled.
	 *
	 * @return true if JAAS is enabled, otherwise false
	 */
	@Override
	public boolean isJaasEnabled() {
		return AuthenticationManager.isJaasEnabled();
	}

	public boolean isUserAuthenticated(MessageContext ctx, String userName, String password, byte[] kerbTicket, KerberosInfo kerberosInfo) {
		boolean isAuthenticated = false;
		ISCredentials creds = new ISCredentials();
		Values kerbSettings = new Values();
		// The Kerberos settings copy the client and service principal details from kerberosInfo,
		// while the login context passed to authenticate_JAAS below is a separate,
		// Mediator-specific name.
		kerbSettings.putNode("clientPrincipal", kerberosInfo.clientPrincipal);
		kerbSettings.putNode("clientPassword", kerberosInfo.clientPassword);
		kerbSettings.putNode("jaasContext", "IS_KERBEROS_INBOUND");
		kerbSettings.putNode("servicePrincipalForm", kerberosInfo.servicePrincipalForm);
		kerbSettings.putNode("servicePrincipal", kerberosInfo.servicePrincipal);
		creds.setKerberosSettings(kerbSettings);
		creds.setUserName(userName);
		creds.setPassword(password.toCharArray());
		creds.setKerberosTicket(kerbTicket);
		try {
			// A null user returns false without an exception; only a thrown failure becomes a
			// PGException.
			User user = AuthenticationManager.authenticate_JAAS(creds, null, null, "IS_KERBEROS_INBOUND_FOR_MEDIATOR");
			if (user != null) {
				InvokeState.setCurrentUser(user);
				isAuthenticated = true;
				// The authenticated name is stored on the message context under "ISUserName" so
				// later processing of the same message can read it.
				ctx.setProperty("ISUserName", user.getName());
			}
			
		} catch (Exception e) {
			throw new PGException(getClass(), e, "0050.0408", new Object[]{userName});
		}
		return isAuthenticated;
	}

}
