// Stands in for the host server's com.wm.app.b2b.server.Manifest: the description of a package.
package com.wm.app.b2b.server;

/**
 * The manifest of a package: its version.
 */
public class Manifest {

	private final String version;

	public Manifest(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}
}
