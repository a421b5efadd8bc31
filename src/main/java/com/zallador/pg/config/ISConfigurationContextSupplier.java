/*
 * Reads the Axis2 configuration context and the Axis client repository path straight from the
 * Integration Server.
 */
package com.zallador.pg.config;

import com.wm.app.b2b.server.Server;

import org.apache.axis2.context.ConfigurationContext;

public class ISConfigurationContextSupplier implements IConfigurationContextSupplier {

	@Override
	public ConfigurationContext getConfigurationContext() {
		return Server.getAxisConfigContext();		
	}

	@Override
	public String getAxisClientRepoPath() {
		return Server.getAxisRepoPath();
	}

}
