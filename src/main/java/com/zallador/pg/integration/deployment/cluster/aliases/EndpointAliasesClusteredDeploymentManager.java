/*
 * Mirrors endpoint alias store changes into the runtime alias caches: the inherited add or remove
 * runs first, then the helper updates or clears the cache entry for that alias or name.
 */
package com.zallador.pg.integration.deployment.cluster.aliases;

import com.zallador.pg.aliases.EndpointAlias;
import com.zallador.pg.integration.deployment.aliases.EndpointAliasesDeploymentManager;

public class EndpointAliasesClusteredDeploymentManager extends EndpointAliasesDeploymentManager{

	private ClusteredAliasesBaseDeployment inHelpher;

	public EndpointAliasesClusteredDeploymentManager(ClusteredAliasesBaseDeployment helpher) {
		inHelpher = helpher;
	}
	
	@Override
	public void addToStore(EndpointAlias inAlias) {
		super.addToStore(inAlias);
		// If the inherited call returns normally for a null alias, the helper then throws
		// IllegalArgumentException.
		inHelpher.updateRuntimeAliasesCache(inAlias);
	}
	
	@Override
	public void removeFromStore(String name) {
		super.removeFromStore(name);
		inHelpher.removeRuntimeAlias(name);
	}
}
