/*
 * Extends the ESB service alias deployment manager so each store change is mirrored into the
 * runtime alias caches through the helper given to the constructor; the inherited store operation
 * always runs first, then the cache update.
 */
package com.zallador.pg.integration.deployment.cluster.aliases;

import com.zallador.pg.aliases.esbalias.ESBServiceAlias;
import com.zallador.pg.integration.deployment.aliases.ESBServiceAliasDeploymentManager;

public class ESBServiceAliasClusteredDeploymentManager extends ESBServiceAliasDeploymentManager {
	/**
	 * Must be non-null: the constructor does not check it, and every add and remove dereferences
	 * it.
	 */
	private ClusteredAliasesBaseDeployment inHelper;

	protected static final String DEFAUT_NAME = "esbServiceAliasClusteredDeploymentManager";

	public ESBServiceAliasClusteredDeploymentManager(ClusteredAliasesBaseDeployment helper) {
		inHelper = helper;
	}

	@Override
	public void addToStore(ESBServiceAlias inAlias) {
		super.addToStore(inAlias);
		inHelper.updateRuntimeAliasesCache(inAlias);
	}

	@Override
	public void removeFromStore(String name) {
		super.removeFromStore(name);
		
		inHelper.removeRuntimeAlias(name);
	}
}
