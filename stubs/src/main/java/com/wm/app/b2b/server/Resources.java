// Stands in for the host server's server resources (the type of Server.getResources()): its directories.
package com.wm.app.b2b.server;

import java.io.File;

/**
 * The directories of the server.
 */
public class Resources {

	private final File serverDir;

	/**
	 * @param serverDir the server's home directory
	 */
	public Resources(File serverDir) {
		this.serverDir = serverDir;
	}

	public File getConfigDir() {
		return new File(serverDir, "config");
	}

	public File getCachingDir() {
		return new File(getConfigDir(), "Caching");
	}
}
