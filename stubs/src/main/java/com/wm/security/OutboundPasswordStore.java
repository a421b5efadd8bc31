// Stands in for the host server's com.wm.security.OutboundPasswordStore: the store of passwords for outbound calls.
package com.wm.security;

import com.webmethods.sc.WmSecureString;
import com.wm.app.b2b.server.Server;
import com.wm.passman.PasswordManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The one store of passwords the server uses for outbound calls. It starts with the passwords of
 * {@code config/passman.properties} in the server's folder ({@code handle=password}), where there is one.
 */
public class OutboundPasswordStore {

	private static final com.webmethods.sc.security.passman.PasswordManager STORE = load();

	private static com.webmethods.sc.security.passman.PasswordManager load() {
		com.webmethods.sc.security.passman.PasswordManager store = new com.webmethods.sc.security.passman.PasswordManager();
		File file = Server.getResources() == null ? null : new File(Server.getResources().getConfigDir(), "passman.properties");
		if (file != null && file.isFile()) {
			Properties passwords = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				passwords.load(in);
			} catch (IOException e) {
				Server.logError(e);
			}
			for (String handle : passwords.stringPropertyNames()) {
				store.storePassword(handle, new WmSecureString(passwords.getProperty(handle)));
			}
		}
		return store;
	}

	public static com.webmethods.sc.security.passman.PasswordManager getSCPasswordManager() {
		return STORE;
	}

	public static PasswordManager getStore() {
		return new PasswordManager(STORE);
	}
}
