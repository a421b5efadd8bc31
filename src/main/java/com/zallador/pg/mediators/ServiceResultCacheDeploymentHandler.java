/*
 * Clears cached mediator results of a service when the service is undeployed. Deploying does
 * nothing and returns false. On undeploy it searches the "MediatorServicesResultsCache" for
 * entries whose "virtualServiceName" search attribute equals the service name and removes each
 * match. This is skipped only when the node is shutting down and clustered.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.ConfigUtil;

import net.sf.ehcache.Cache;
import net.sf.ehcache.search.Query;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST, ServiceType.ODATA})
public class ServiceResultCacheDeploymentHandler implements IDeploymentHandler
{
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            ServiceResultCacheDeploymentHandler.class,PGLoggingResources.LoggingFacility.CORE);
    
    @Override
    public boolean handleDeploy(Service pgService)
    {
        /*NOOP*/
        return false;
    }
    
    @Override
    public void handleUndeploy(Service pgService, boolean shuttingDown)
    {
        Clusterable clusterMgr = (Clusterable) ConfigUtil.getInstance().getBean("clusterManager");

        // Runs on any undeploy that is not a shutdown, and on shutdown of a node that is not
        // clustered; for example shuttingDown true with clustering on skips the cleanup.
        if (!shuttingDown || !clusterMgr.isClustered())
        {
            String cacheName = "MediatorServicesResultsCache";
            Cache vsResultCache = clusterMgr.getDefaultCacheManager().getCache(cacheName);
            
            // Keys are included in the query because each result's key is needed to remove its
            // entry.
            Query q = vsResultCache.createQuery().includeValues().includeKeys()
                    .addCriteria(vsResultCache.getSearchAttribute("virtualServiceName").eq(pgService.getName())).end();
            Results results = q.execute();
            
            for(Result result : results.all())
            {
                LOG_RES.logger().debug("Removing service result cache element with key " + result.getKey());
                vsResultCache.remove(result.getKey());
            }
            
            // The info message is logged only when at least one cached result was removed.
            if (results.size() > 0)
            {
                LOG_RES.logger().info("0010.0858", VersioningUtils.getServiceNameWithVersion(pgService));
            }
        }
    }
}
