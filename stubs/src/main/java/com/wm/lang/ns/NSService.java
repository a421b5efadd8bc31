// Stands in for the host server's com.wm.lang.ns.NSService: a service in the server's namespace.
package com.wm.lang.ns;

import com.wm.app.b2b.server.Package;

/**
 * A service and the package it belongs to.
 */
public class NSService {

	private final String name;

	private final Package pkg;

	public NSService(String name, Package pkg) {
		this.name = name;
		this.pkg = pkg;
	}

	public String getName() {
		return name;
	}

	public Package getPackage() {
		return pkg;
	}
}
