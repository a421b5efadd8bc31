// Stands in for the host server's com.wm.app.b2b.server.ServerAPI: facts about the running server.
package com.wm.app.b2b.server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's name, configuration directory and enabled packages.
 */
public class ServerAPI {

	public static String getServerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	public static java.io.File getServerConfigDir() {
		return Server.getResources().getConfigDir();
	}

	/**
	 * Returns the names of the packages that loaded.
	 */
	public static String[] getEnabledPackages() {
		List<String> names = new ArrayList<String>();
		for (Package pkg : PackageManager.getPackages()) {
			if (pkg.getState().isLoaded()) {
				names.add(pkg.getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}
}
