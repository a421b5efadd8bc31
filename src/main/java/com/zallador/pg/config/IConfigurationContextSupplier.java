/*
 * Supplies an Axis2 ConfigurationContext and the Axis client repository path, looked up under
 * BEAN_NAME.
 */
package com.zallador.pg.config;

import org.apache.axis2.context.ConfigurationContext;

public interface IConfigurationContextSupplier {
	
	public static String BEAN_NAME = "configurationcontextsupplier";
	public ConfigurationContext getConfigurationContext();
	public String getAxisClientRepoPath();
	
}
