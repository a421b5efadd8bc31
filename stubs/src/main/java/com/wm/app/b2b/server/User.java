// Stands in for the host server's com.wm.app.b2b.server.User: a user, its groups and properties.
package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A user: name, the names of its groups and its properties.
 */
public class User {

	private final String name;

	private final Set<String> groups = new HashSet<String>();

	private final Map<String, Object> properties = new HashMap<String, Object>();

	public User(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addMembership(Group group) {
		groups.add(group.getName());
	}

	public boolean hasMember(Group group) {
		return group != null && groups.contains(group.getName());
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}
}
