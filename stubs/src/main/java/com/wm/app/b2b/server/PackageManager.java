// Stands in for the host server's com.wm.app.b2b.server.PackageManager: the packages the server has loaded.
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of packages by name.
 */
public class PackageManager {

	private static final Map<String, Package> PACKAGES = new ConcurrentHashMap<String, Package>();

	public static void addPackage(Package pkg) {
		PACKAGES.put(pkg.getName(), pkg);
	}

	public static Package getPackage(String name) {
		return name == null ? null : PACKAGES.get(name);
	}

	public static Manifest getManifest(String name) {
		Package pkg = getPackage(name);
		return pkg == null ? null : pkg.getManifest();
	}

	static Package[] getPackages() {
		List<Package> list = new ArrayList<Package>(PACKAGES.values());
		return list.toArray(new Package[list.size()]);
	}
}
