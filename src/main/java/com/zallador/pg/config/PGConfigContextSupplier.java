/*
 * Lazily builds one Axis2 ConfigurationContext from the configured repository path through
 * BaseTestCase, caches it, and makes sure it has a listener manager.
 */
package com.zallador.pg.config;

import com.zallador.pg.consumers.BaseTestCase;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.ListenerManager;

public class PGConfigContextSupplier implements IConfigurationContextSupplier {
	
	protected ConfigurationContext configCtx;
	private String repoPath;
		
	public ConfigurationContext getConfigurationContext() {
		if (configCtx == null) {
			BaseTestCase baseTestCase = new BaseTestCase(repoPath);
			configCtx = baseTestCase.getCfgCtx();
			
			ListenerManager listenerManager = configCtx.getListenerManager();
			// A missing listener manager is created and initialized against the context.
			if (listenerManager == null) {
				listenerManager = new ListenerManager();
				listenerManager.init(configCtx);
			}
		}
		return configCtx;
	}

	public String getAxisClientRepoPath() {
		// Builds the context through getConfigurationContext, so the listener step runs as
		// well.
		if (configCtx == null) {
			getConfigurationContext();
		}
		return configCtx.getServicePath();
	}
	
	public String getRepoPath() {
		return repoPath;
	}

	/**
	 * Must be set before the first getConfigurationContext call. The context is cached after that
	 * call, so later changes have no effect.
	 */
	public void setRepoPath(String repoPath) {
		this.repoPath = repoPath;
	}

}
