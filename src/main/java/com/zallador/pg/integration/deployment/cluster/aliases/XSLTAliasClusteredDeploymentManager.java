/*
 * Mirrors XSLT alias store changes into the runtime alias caches: the inherited add or remove runs
 * first, then the helper updates or clears the cache entry for that alias or name.
 */
package com.zallador.pg.integration.deployment.cluster.aliases;

import com.zallador.pg.aliases.xsltalias.XSLTAlias;
import com.zallador.pg.integration.deployment.aliases.XSLTAliasDeploymentManager;

public class XSLTAliasClusteredDeploymentManager extends XSLTAliasDeploymentManager{
	private ClusteredAliasesBaseDeployment inHelper;

    protected static final String DEFAUT_NAME = "xsltAliasClusteredDeploymentManager";

	public XSLTAliasClusteredDeploymentManager(ClusteredAliasesBaseDeployment helper) {
		inHelper = helper;
	}
	
	@Override
	public void addToStore(XSLTAlias inAlias) {
		super.addToStore(inAlias);
		inHelper.updateRuntimeAliasesCache(inAlias);
	}

	@Override
	public void removeFromStore(String name) {
		super.removeFromStore(name);
		// A null name is passed through; the helper traces it and leaves both caches untouched.
		inHelper.removeRuntimeAlias(name);
	}
}
