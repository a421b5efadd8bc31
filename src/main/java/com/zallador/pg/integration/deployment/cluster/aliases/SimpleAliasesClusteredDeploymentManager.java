/*
 * Mirrors simple alias store changes into the runtime alias caches: the inherited add or remove
 * runs first, then the helper updates or clears the cache entry for that alias or name.
 */
package com.zallador.pg.integration.deployment.cluster.aliases;

import com.zallador.pg.aliases.Alias;
import com.zallador.pg.integration.deployment.aliases.SimpleAliasDeploymentManager;

public class SimpleAliasesClusteredDeploymentManager extends SimpleAliasDeploymentManager {
	private ClusteredAliasesBaseDeployment inHelpher;

	protected static final String DEFAUT_NAME = "simpleAliasesClusteredDeploymentManager";

	public SimpleAliasesClusteredDeploymentManager(ClusteredAliasesBaseDeployment helpher) {
		inHelpher = helpher;
	}

	@Override
	public void addToStore(Alias inAlias) {
		super.addToStore(inAlias);
		// Runs only after the inherited add returns, so a failed store add leaves the runtime
		// cache unchanged.
		inHelpher.updateRuntimeAliasesCache(inAlias);
	}
	
	@Override
	public void removeFromStore(String name) {
		super.removeFromStore(name);
		inHelpher.removeRuntimeAlias(name);
	}
}
