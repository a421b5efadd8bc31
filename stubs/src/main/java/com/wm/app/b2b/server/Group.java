// Stands in for the host server's com.wm.app.b2b.server.Group: a named group of users.
package com.wm.app.b2b.server;

/**
 * A named group of users.
 */
public class Group {

	private final String name;

	public Group(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
