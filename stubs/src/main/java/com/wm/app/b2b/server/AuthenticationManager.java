// Stands in for the host server's com.wm.app.b2b.server.AuthenticationManager: signs users in.
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.jaas.ConfigFileUtil;
import com.wm.util.Values;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;

/**
 * Checks a user name and password against the {@link UserManager}, or a Kerberos ticket with the JDK's GSS.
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
	 * Accepts the credentials' Kerberos ticket (SPNEGO or Kerberos v5) for a login context registered with
	 * {@link ConfigFileUtil}, as the context's Kerberos login module and principal mapper would: the JDK's
	 * Krb5LoginModule signs the Kerberos settings' {@code clientPrincipal} in as the acceptor, with its keys from the
	 * keytab that the host setting {@code host.kerberos.keytab} names (else from the settings' {@code clientPassword}),
	 * and the JDK's GSS accepts the ticket. The client's principal names the user, without its realm where the entry
	 * says {@code parse_kerberos_principal=true}; a user the server does not know gets no groups.
	 *
	 * @throws AccessException when the context is not registered or the ticket is not accepted
	 */
	public static User authenticate_JAAS(final ISCredentials credentials, Object request, Object transport,
			String loginContext) throws AccessException {
		String entry = ConfigFileUtil.getEntries(loginContext);
		if (entry == null) {
			throw new AccessException("JAAS login context " + loginContext + " is not available");
		}
		Values settings = credentials.getKerberosSettings();
		final String password = settings.getString("clientPassword");
		String keytab = System.getProperty("host.kerberos.keytab");
		final Map<String, String> options = new HashMap<String, String>();
		options.put("principal", settings.getString("clientPrincipal"));
		options.put("isInitiator", "false");
		options.put("storeKey", "true");
		if (keytab != null) {
			options.put("useKeyTab", "true");
			options.put("keyTab", keytab);
		}
		String client;
		try {
			LoginContext login = new LoginContext(loginContext, new Subject(), callbacks -> {
				for (javax.security.auth.callback.Callback callback : callbacks) {
					if (callback instanceof PasswordCallback && password != null) {
						((PasswordCallback) callback).setPassword(password.toCharArray());
					}
				}
			}, new Configuration() {
				@Override
				public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
					return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
							AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
				}
			});
			login.login();
			try {
				client = Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<String>) () -> {
					GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
					try {
						byte[] ticket = credentials.getKerberosTicket();
						context.acceptSecContext(ticket, 0, ticket.length);
						return context.isEstablished() ? context.getSrcName().toString() : null;
					} finally {
						context.dispose();
					}
				});
			} finally {
				login.logout();
			}
		} catch (LoginException | PrivilegedActionException e) {
			Throwable cause = e instanceof PrivilegedActionException ? e.getCause() : e;
			throw new AccessException("Kerberos ticket not accepted: " + cause.getMessage());
		}
		if (client == null) {
			throw new AccessException("Kerberos ticket not accepted: the negotiation needs a further token");
		}
		if (entry.contains("parse_kerberos_principal=true") && client.indexOf('@') > 0) {
			client = client.substring(0, client.indexOf('@'));
		}
		User user = UserManager.getUser(client);
		return user != null ? user : new User(client);
	}

	public static boolean isJaasEnabled() {
		return false;
	}
}
