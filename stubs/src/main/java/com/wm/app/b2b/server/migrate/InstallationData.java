// Stands in for the host server's com.wm.app.b2b.server.migrate.InstallationData: the installations a migration goes between.
package com.wm.app.b2b.server.migrate;

/**
 * The old (source) and new (destination) installation directories and the old version.
 */
public class InstallationData {

	private final String srcDir;

	private final String destDir;

	private final String srcVersion;

	public InstallationData(String srcDir, String destDir, String srcVersion) {
		this.srcDir = srcDir;
		this.destDir = destDir;
		this.srcVersion = srcVersion;
	}

	public String getSrcDir() {
		return srcDir;
	}

	public String getDestDir() {
		return destDir;
	}

	public String getSrcVersion() {
		return srcVersion;
	}
}
