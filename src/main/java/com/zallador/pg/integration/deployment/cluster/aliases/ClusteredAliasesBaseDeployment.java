/*
 * Keeps the runtime alias caches reached through CacheManager in step with alias store changes.
 * updateRuntimeAliasesCache adds an alias to the runtime aliases cache, and removeRuntimeAlias
 * drops a name from that cache and from the alias-to-services association cache. The clustered
 * deployment managers in this package each take an instance through their constructor and call it
 * after their own store update.
 */
package com.zallador.pg.integration.deployment.cluster.aliases;

import com.zallador.pg.aliases.AbstractAlias;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache;
import com.zallador.pg.pgmen.cache.RuntimeAliasesCache;
import com.webmethods.sc.LocalizedMessage;

public class ClusteredAliasesBaseDeployment {
	
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ClusteredAliasesBaseDeployment.class,
			PGLoggingResources.LoggingFacility.INTEGRATION);
	protected static final String DEFAUT_NAME = "clusteredAliasesBaseDeployment";


	public void updateRuntimeAliasesCache(AbstractAlias alias) {
		// A null alias is logged as an error and rejected with IllegalArgumentException before any
		// cache is touched, so the cache never receives null.
		if (alias == null) {
			LOG_RES.logger().error("0030.0315");
			LocalizedMessage lm = LOG_RES.newMessage("0030.0315");
			throw new IllegalArgumentException(lm.getMessage());
		}
		updateCache(alias);
	}
	
	private void updateCache(AbstractAlias alias) {
		RuntimeAliasesCache runtimeAliasesCache = CacheManager.inst().getRuntimeAliasesCache();
		runtimeAliasesCache.add(alias);
	}

	public void removeRuntimeAlias(String inName) {
		if (LOG_RES.logger().isTraceEnabled()) {
			LOG_RES.logger().trace("0030.0335", inName);
		}
		removeFromCache(inName);
	}
	
	private void removeFromCache(String inName) {
		RuntimeAliasesCache runtimeAliasesCache = CacheManager.inst().getRuntimeAliasesCache();
		RuntimeAliasServicesAssociationCache runtimeAliasServicesAssociationCache=CacheManager.inst().getRuntimeAliasServicesAssociationCache();

		// A null name still produces the trace line but changes neither cache; both caches are
		// cleared under the same name so no service association outlives its alias.
		if (inName != null) {
			runtimeAliasesCache.remove(inName);
			runtimeAliasServicesAssociationCache.remove(inName);			
		}
	}
	
}
