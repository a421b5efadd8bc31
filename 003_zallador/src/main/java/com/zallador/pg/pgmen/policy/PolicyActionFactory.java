/*
 * Extends BasePolicyActionFactory with one optional configuration for each extra data destination.
 * When an API is deployed, deploymentProcessing makes a PerformanceDataDeployer for each
 * destination that has a configuration and has performance-data collection turned on, and adds the
 * perf data policy for that API's name, id and version. Custom destinations get one deployer for
 * each configured entry. Whether this node controls the cluster is taken from a shared cache
 * manager bean that is looked up by name.
 */
package com.zallador.pg.pgmen.policy;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.config.PgMenCSConfiguration;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.config.PgMenCustomDestinationConfiguration;
import com.zallador.pg.pgmen.config.PgMenDESConfiguration;
import com.zallador.pg.pgmen.config.PgMenESConfiguration;
import com.zallador.pg.pgmen.config.PgMenJdbcConfiguration;
import com.zallador.pg.pgmen.config.PgMenPortalConfiguration;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.processors.PerformanceDataDeployer;

import java.util.Map;

/**
 * Factory for Policy object.
 * 
 */
public class PolicyActionFactory extends BasePolicyActionFactory
{
	/**
	 * Any of these destination configurations may be null. deploymentProcessing then skips that
	 * destination.
	 */
	protected PgMenJdbcConfiguration _pgMenJdbcConfig;

	protected PgMenPortalConfiguration _pgMenPortalConfig;

	protected PgMenESConfiguration _pgMenESConfig;
	
	protected PgMenDESConfiguration _pgMenDESConfig;

	protected PgMenCSConfiguration _pgMenCSConfig;
	
	protected PgMenCustomDestinationConfiguration pgMenCustomDestinationConfig;

	/**
	 * The base configuration goes to the superclass; the other six are stored as they are, and
	 * null is allowed for each.
	 */
	public PolicyActionFactory(PgMenConfiguration pgConfig,
			PgMenJdbcConfiguration jdbcConfig, 
			PgMenPortalConfiguration portalConfig,
			PgMenESConfiguration esConfig,
			PgMenDESConfiguration desConfig,
			PgMenCSConfiguration csConfig,
			PgMenCustomDestinationConfiguration customDestinationConfig)
	{
		super(pgConfig);
		_pgMenJdbcConfig = jdbcConfig;
		_pgMenPortalConfig = portalConfig;
		_pgMenESConfig = esConfig;
		_pgMenDESConfig = desConfig;
		_pgMenCSConfig = csConfig;
        pgMenCustomDestinationConfig = customDestinationConfig;
	}
	
	/**
	 * Destinations are handled in this fixed order: gateway, JDBC, portal, ES, custom, DES, CS. If
	 * any call throws, the destinations after it are not processed.
	 */
	@Override
	public void deploymentProcessing(String apiName, String apiId,
			String apiVersion, PolicyScope scope) throws PgMenException
	{
	    // Add perf data data but only if perf data collection is enabled
        if (_pgMenConfig != null && PgMenConfiguration.inst().isPdCollectionEnabled())
        {
            // The gateway check needs _pgMenConfig to be non-null, but it reads the enabled flag
            // from PgMenConfiguration.inst() and not from that field.
            PerformanceDataDeployer pdd =
                    new PerformanceDataDeployer(true, DestinationConfigType.GATEWAY);
            pdd.addPerfDataPolicy(apiName, apiId, apiVersion);
        }
        // If JDBC support add JDBC perf data
        if (_pgMenJdbcConfig != null && _pgMenJdbcConfig.isPdCollectionEnabled())
        {
            PerformanceDataDeployer pdd =
                    new PerformanceDataDeployer(true, DestinationConfigType.JDBC);
            pdd.addPerfDataPolicy(apiName, apiId, apiVersion);
        }
        // If API portal support add API portal perf data
        if (_pgMenPortalConfig != null && _pgMenPortalConfig.isPdCollectionEnabled())
        {
            PerformanceDataDeployer pdd =
                    new PerformanceDataDeployer(true, DestinationConfigType.APIPORTAL);
            pdd.addPerfDataPolicy(apiName, apiId, apiVersion);
        }
        // If ES support add ES perf data
        if (_pgMenESConfig != null && _pgMenESConfig.isPdCollectionEnabled())
        {
            PerformanceDataDeployer pdd =
                    new PerformanceDataDeployer(true, DestinationConfigType.ELASTICSEARCH);
            pdd.addPerfDataPolicy(apiName, apiId, apiVersion);
        }

        //If Custom Destination support add Custom Destination perf data
        addPerfDataForCustomDestination(apiName, apiId, apiVersion);

        // If DES support add DES perf data
        if (_pgMenDESConfig != null && _pgMenDESConfig.isPdCollectionEnabled())
        {
            PerformanceDataDeployer pdd =
                    new PerformanceDataDeployer(true, DestinationConfigType.DES);
            pdd.addPerfDataPolicy(apiName, apiId, apiVersion);
        }
        
        // If CS support add CS perf data
        if (_pgMenCSConfig != null && _pgMenCSConfig.isPdCollectionEnabled())
        {
            // The CS configuration is deployed under the METRICS destination type, not a type of
            // its own.
            PerformanceDataDeployer pdd =
                    new PerformanceDataDeployer(true, DestinationConfigType.METRICS);
            pdd.addPerfDataPolicy(apiName, apiId, apiVersion);
        }
	}
	/**
	 * Returns at once when there is no custom configuration. Otherwise each map entry makes its
	 * own deployer, with the entry's key and value as the last two constructor arguments. A map of
	 * two entries adds the policy twice, and an empty map adds nothing.
	 */
	private void addPerfDataForCustomDestination(String apiName, String apiId, String apiVersion)
    {
        if (pgMenCustomDestinationConfig==null) return;
        Map<String,Integer> customDestinations = pgMenCustomDestinationConfig.getPerformanceMetricsIntervals();
        for (Map.Entry<String,Integer> eachDestination : customDestinations.entrySet())
        {
            PerformanceDataDeployer pdd =
                    new PerformanceDataDeployer(true,DestinationConfigType.CUSTOM,null,eachDestination.getKey(),eachDestination.getValue());
            pdd.addPerfDataPolicy (apiName, apiId, apiVersion);
        }
    }

    /**
     * Looks up the bean by name on every call and gives the decision to it. The cast throws
     * ClassCastException if the bean is not a CacheManager.
     */
    @Override
    protected boolean isControllingNodeInCluster()
        throws PgMenException
    {
        CacheManager cm = (CacheManager)BeanConfigUtil.getInstance().getBean("PgMenSharedCacheManager");
        return cm.isControllingNodeInCluster();
    }
}
