/*
 * Mirrors secure alias store changes into the runtime alias caches: the inherited add or remove
 * runs first, then the helper updates or clears the cache entry for that alias or name.
 */
package com.zallador.pg.integration.deployment.cluster.aliases;

import com.zallador.pg.aliases.securealias.SecureAlias;
import com.zallador.pg.integration.deployment.aliases.SecureAliasDeploymentManager;

public class SecureAliasesClusteredDeploymentManager extends SecureAliasDeploymentManager{

	private ClusteredAliasesBaseDeployment inHelpher;

	public SecureAliasesClusteredDeploymentManager(ClusteredAliasesBaseDeployment helpher) {
		inHelpher = helpher;
	}
	
	@Override
	public void addToStore(SecureAlias inAlias) {
		super.addToStore(inAlias);
		inHelpher.updateRuntimeAliasesCache(inAlias);
	}
	
	@Override
	public void removeFromStore(String name) {
		super.removeFromStore(name);
		// An exception from the inherited removal skips this call, so the caches keep the name.
		inHelpher.removeRuntimeAlias(name);
	}
}
