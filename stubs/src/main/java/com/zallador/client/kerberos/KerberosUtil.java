/*
 * Stand-in for the host Kerberos client. It hands the work to the JDK: JAAS logs the client
 * principal in, and GSS-API (Kerberos v5 mechanism) makes the service ticket token.
 */
package com.zallador.client.kerberos;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public final class KerberosUtil {

	private static final String KERBEROS_V5 = "1.2.840.113554.1.2.2";

	private KerberosUtil() {
	}

	/**
	 * Makes the initial GSS token for the service principal.
	 *
	 * @param delegatedCredential
	 *            credential to use as it is; when null, the settings' principal logs in through the
	 *            JAAS context
	 * @param servicePrincipalForm
	 *            "username" for a user name, else a host-based service name (service@host)
	 * @param delegatable
	 *            whether the service may act for the client with the token
	 */
	public static byte[] getKerberosToken(final GSSCredential delegatedCredential, final String servicePrincipal,
			final String servicePrincipalForm, KerberosSettings settings, final boolean delegatable, String jaasContext)
			throws LoginException, GSSException {
		if (delegatedCredential != null) {
			return initContext(delegatedCredential, servicePrincipal, servicePrincipalForm, delegatable);
		}
		LoginContext login = new LoginContext(jaasContext, passwordHandler(settings));
		login.login();
		try {
			return Subject.doAs(login.getSubject(), new PrivilegedExceptionAction<byte[]>() {
				public byte[] run() throws GSSException {
					return initContext(null, servicePrincipal, servicePrincipalForm, delegatable);
				}
			});
		} catch (PrivilegedActionException e) {
			throw (GSSException) e.getException();
		} finally {
			login.logout();
		}
	}

	private static byte[] initContext(GSSCredential credential, String servicePrincipal, String servicePrincipalForm,
			boolean delegatable) throws GSSException {
		GSSManager manager = GSSManager.getInstance();
		Oid mechanism = new Oid(KERBEROS_V5);
		Oid nameType = "username".equalsIgnoreCase(servicePrincipalForm) ? GSSName.NT_USER_NAME
				: GSSName.NT_HOSTBASED_SERVICE;
		GSSName serviceName = manager.createName(servicePrincipal, nameType);
		GSSContext context = manager.createContext(serviceName, mechanism, credential, GSSContext.DEFAULT_LIFETIME);
		try {
			context.requestCredDeleg(delegatable);
			context.requestMutualAuth(false);
			return context.initSecContext(new byte[0], 0, 0);
		} finally {
			context.dispose();
		}
	}

	/**
	 * Answers the JAAS login's name and password questions from the settings.
	 */
	private static CallbackHandler passwordHandler(final KerberosSettings settings) {
		return new CallbackHandler() {
			public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
				for (Callback callback : callbacks) {
					if (callback instanceof NameCallback) {
						((NameCallback) callback).setName(settings.getPrincipal());
					} else if (callback instanceof PasswordCallback) {
						String password = settings.getPassword();
						((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
					} else {
						throw new UnsupportedCallbackException(callback);
					}
				}
			}
		};
	}
}
