/*
 * Extends the alias-to-service association deployer so that association changes are also written
 * to the runtime association cache from CacheManager. The single-request update validates the
 * request, runs the parent update and then stores the request's association in the cache. The bulk
 * updateCache removes each association whose service set is empty and replaces the others.
 * clearCache removes every alias name the cache lists.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.aliases.association.AssociatedServiceNames;
import com.zallador.pg.integration.deployment.aliases.association.AliasServiceAssociationDeployer;
import com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateInput;
import com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateResponse;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache;

import java.util.Collection;

public class ClusteredAliasServiceAssociationDeployer extends AliasServiceAssociationDeployer {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ClusteredAliasServiceAssociationDeployer.class, PGLoggingResources.LoggingFacility.INTEGRATION);


    /* (non-Javadoc)
     * @see com.zallador.pg.integration.deployment.aliases.association.AliasServiceAssociationDeployer#update(com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateInput)
     */
    @Override
    public AliasServiceAssociationUpdateResponse update(AliasServiceAssociationUpdateInput inRequest) {
        validateRequest(inRequest);
        AliasServiceAssociationUpdateResponse response = super.update(inRequest);
        // The cache is written only after the parent update returns, so an exception from the
        // parent skips the cache write.
        updateCache(inRequest);
        return response;
    }

    /**
     * Updates the Aliases service association in cache.
     */
    private void updateCache(AliasServiceAssociationUpdateInput inRequest) {
    	// The inherited conversion turns the request into one AssociatedServiceNames, which is
    	// added with add; the bulk method uses replace instead.
    	AssociatedServiceNames inAssoServiceNames = toAssociatedServiceNames(inRequest);
        RuntimeAliasServicesAssociationCache cache = CacheManager.inst().getRuntimeAliasServicesAssociationCache();
        cache.add(inAssoServiceNames);
        if(LOG_RES.logger().isTraceEnabled()) {
			Object[] params = new Object[] {"add", inRequest.getAliasName(), inRequest.getServiceNames()};
			LOG_RES.logger().trace("0010.0828", params);
		}
    }
    
    /**
     * Update cache with the collection of associated service names.
     * 
     * @param toBeUpdated
     */
    public void updateCache(Collection<AssociatedServiceNames> toBeUpdated) {
        // A null or empty collection returns at once, with no cache access and no trace log.
        if (toBeUpdated == null || toBeUpdated.isEmpty()) {
        	return;
        }
		RuntimeAliasServicesAssociationCache cache = CacheManager.inst().getRuntimeAliasServicesAssociationCache();
		for (AssociatedServiceNames associatedServiceNames : toBeUpdated) {
            // An alias left with no services is removed, not stored as an empty entry. For
            // example, alias A with services {} is removed, while A with {s1} is replaced.
            if (associatedServiceNames.getAllServices().isEmpty()) {
                cache.remove(associatedServiceNames);
            } else {
                cache.replace(associatedServiceNames);
            }
        }
        if(LOG_RES.logger().isTraceEnabled()) {
            Object[] params = new Object[] {"ClusteredAliasServiceAssociationDeployer.updateCache", toBeUpdated.size()};
            LOG_RES.logger().trace("0010.9999", params);
        }
    }

    
    /**
     * Clear Alias Association Cache
     */
    public void clearCache() {
        RuntimeAliasServicesAssociationCache cache = CacheManager.inst().getRuntimeAliasServicesAssociationCache();
        // The alias names are listed once before the loop, and the trace log shows this same list
        // after removal.
        Collection<String> listAliasNames = cache.listAliasNames();
        for(String aliasName : listAliasNames) {
            cache.remove(aliasName);
        }
        if(LOG_RES.logger().isTraceEnabled()) {
            Object[] params = new Object[] {"ClusteredAliasServiceAssociationDeployer.clearCache", listAliasNames};
            LOG_RES.logger().trace("0010.9999", params);
        }
    }
}
