// Stands in for the host server's com.wm.app.b2b.server.UserManager: the users and groups the server knows.
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory users (with passwords) and groups.
 */
public class UserManager {

	private static final Map<String, User> USERS = new ConcurrentHashMap<String, User>();

	private static final Map<String, char[]> PASSWORDS = new ConcurrentHashMap<String, char[]>();

	private static final Map<String, Group> GROUPS = new ConcurrentHashMap<String, Group>();

	public static void addUser(User user, char[] password) {
		USERS.put(user.getName(), user);
		PASSWORDS.put(user.getName(), password == null ? new char[0] : password.clone());
	}

	/**
	 * Adds the users of a properties file ({@code name=password} a line), when the file is there.
	 */
	public static void load(File users) throws IOException {
		if (users.isFile()) {
			Properties entries = new Properties();
			try (InputStream in = new FileInputStream(users)) {
				entries.load(in);
			}
			for (String name : entries.stringPropertyNames()) {
				addUser(new User(name), entries.getProperty(name).toCharArray());
			}
		}
	}

	public static User getUser(String name) {
		return name == null ? null : USERS.get(name);
	}

	public static void addGroup(Group group) {
		GROUPS.put(group.getName(), group);
	}

	public static Group getGroup(String name) {
		return name == null ? null : GROUPS.get(name);
	}

	/**
	 * Tells whether the user exists and has this password.
	 */
	static boolean checkPassword(String name, char[] password) {
		char[] stored = name == null ? null : PASSWORDS.get(name);
		return stored != null && password != null && Arrays.equals(stored, password);
	}
}
