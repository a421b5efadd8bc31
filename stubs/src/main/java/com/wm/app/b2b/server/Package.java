// Stands in for the host server's com.wm.app.b2b.server.Package: a package loaded by the server.
package com.wm.app.b2b.server;

import java.io.File;

/**
 * A package: name, home directory, manifest and load state.
 */
public class Package {

	private final String name;

	private final File packageDir;

	private final Manifest manifest;

	private final PackageState state = new PackageState();

	public Package(String name, File packageDir, Manifest manifest) {
		this.name = name;
		this.packageDir = packageDir;
		this.manifest = manifest;
	}

	public String getName() {
		return name;
	}

	public File getPackageDir() {
		return packageDir;
	}

	public Manifest getManifest() {
		return manifest;
	}

	public PackageState getState() {
		return state;
	}
}
