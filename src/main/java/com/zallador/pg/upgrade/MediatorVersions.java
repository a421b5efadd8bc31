package com.zallador.pg.upgrade;

/**
 * List of supported versions all MediatorUpgrade handlers look for.
 * 
 * 
 */
public enum MediatorVersions {

	
	
	/**
	 * Version 8.0
	 */
	v8_0("8.0"),
	
	/**
	 * Version 8.2
	 */
	v8_2("8.2"),
	
	/**
	 * any version
	 */
	anyRelease("");
	
	
	/**
	 * @param version
	 */
	MediatorVersions(final String version) {
		this.versionString = version;
	}
	
	/**
	 * The version string
	 */
	protected String versionString = null;
	
	/**
	 * @return the versionString
	 */
	public String getVersionString() {
		// Versions are compared as prefixes, so "8.2" matches "8.2.1" and also "8.20".
		return versionString;
	}
}
