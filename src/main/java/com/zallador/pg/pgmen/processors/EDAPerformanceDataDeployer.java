package com.zallador.pg.pgmen.processors;

import com.zallador.pg.integration.deployment.ICollectionKeysRegistry;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.TimeUnit;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.IntervalNotificationCache;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.events.eda.PgMenEdaConfiguration;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.EDAConfig;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.pgmen.policy.config.PerformancePolicyInfo;
import com.zallador.pg.pgmen.policy.config.PolicyInfo;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.ConfigUtil;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Set;

/**
 * Adds or removes the "_EDAPerfDataPolicy_" performance data policy on every service known to the
 * service manager, depending on the flag given at construction.
 */
public class EDAPerformanceDataDeployer 
extends DCProcessor
{
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			EDAPerformanceDataDeployer.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	
	protected boolean _addPolicy = false;

	public EDAPerformanceDataDeployer(boolean addPolicy)
	{
	    this._addPolicy = addPolicy;
	}

	@Override
	protected void exec()
	throws Exception 
	{
		// iterate services and manipulate "EDA Performance data" policy
		// on all services
        Enumeration<String> serviceNames = getServiceManager().names();
		// The service manager bean is looked up again for every service name.
		while (serviceNames.hasMoreElements())
		{
		    // get the next service in the enumeration
			Service service = getServiceManager().get(
					serviceNames.nextElement() );
			
			String name = service.getName();

            String displayName = service.getDisplayName();
            String version = service.getDisplayVersion();
            String key = service.getServiceKey();
			
			// grab the policy scope from the service
			if (_addPolicy)
			{
			    // When the flag is true the policy is added, otherwise it is removed; both methods
			    // are static and also usable per service.
			    addPerfDataPolicy(name, key, service.getDefaultPolicyScope(), displayName, version);
			}
			else
			{
			    removePerfDataPolicy(name);
			}				
		}
	}

    /**
	 * Creates and registers the EDA performance data policy for the specified
	 * service, if not already registered.
	 * 
	 * @param serviceName the name of the service to which the policy is attached.
	 * @param serviceKey the key of the service.
	 * @param scope  the policy scope for the performance data policy.
     * @param serviceDisplayName the display name of the service.
     * @param serviceVersion the version of the service.
	 * @throws PgMenException
	 */
	public static void addPerfDataPolicy(String serviceName, String serviceKey, PolicyScope scope, String serviceDisplayName, String serviceVersion)
	throws PgMenException
	{
		// look up the policy by name stored in the registry
		IPolicyInfo policyInfo = lookupPolicyInfo(serviceName);
		
		// The policy is registered before any of its actions. Under collection key scope, one
		// action is registered per key of the service; any other scope registers a single action
		// keyed by the service name. If the policy already exists nothing is done, so keys gained
		// later get no action here.
		if (policyInfo == null)
		{
		    // create this policy instance as it is not registered in the current
            // registry
			policyInfo = createPerfDataPolicy(serviceName, serviceKey, serviceDisplayName, serviceVersion);
			
			// register the policy object in the registry
			PgMenFactory.getRegistry().registerPolicy( policyInfo );
			
			// build a standard schedule
			Schedule schedule = createPerfDataSchedule();
			
			// register new schedule for policy (service or collection key)
			if (PolicyScope.CollectionKey == scope)
			{	
			    // use the collection keys registry to determine the keys for this service
    			Set<String> svcCollKeys = lookupServiceCollectionKeys(serviceName);
    			
			    // for each collection key
    			for (String nextCollKey : svcCollKeys)
    			{
    				// only if the PolicyAction does not already exist: where policy
    			    // is of type PerformanceData and policy name is for this service
    			    // name and the collection key is the next collection key from 
    			    // the registry
    				if ( notAlreadyRegistered(serviceName, nextCollKey) )
    				{
    					// A fresh schedule is built per key, so no two actions share a Schedule
    					// instance. Each schedule reads the report interval at the moment it is
    					// built.
    					schedule = createPerfDataSchedule();
    					
    					// register perf policy action by service/collKey
        			    PgMenFactory.getRegistry().registerPolicyAction(
        			            policyInfo, schedule, nextCollKey);
    				}
    			}
			}
			else
			{
				// service level registration
				PgMenFactory.getRegistry().registerPolicyAction(
				        policyInfo, schedule, serviceName);
			}
		}
		// else - do nothing as policy exists
	}

    /**
     * Returns true when the interval notification cache holds no PerformanceData action for this
     * service and collection key.
     */
    private static boolean notAlreadyRegistered(String inSvcName,
            String inCollKey)
    {
        boolean actionRegistered = false;
        
        // only if the PolicyAction does not already exist: 
        
        // use the cache manager to get a reference to the policy action cache
		Collection<PolicyAction> allActions = registeredPolicyActions();
		
	    // The scan does not stop at the first match, so every registered action is visited.
	    for (PolicyAction nextAction : allActions)
		{
	        // determine if this action is the matching performance data policy
	        // for this service and collection key
	        if ( isMatchingPerfDataPolicy(inSvcName, inCollKey, nextAction) )
	        {
	            actionRegistered = true;
	        }
		}
        
		return (actionRegistered == false);
    }

    /**
     * 
     * @return collection of all registered PolicyActions.
     */
    private static Collection<PolicyAction> registeredPolicyActions()
    {
        // use the cache manager to get a reference to the policy action cache
		IntervalNotificationCache cache =
            CacheManager.inst().getIntervalNotificationCache();
		return cache.getPolicyActions();
    }

    /**
     * Determines if the specified policy action is a "EDA performance data" 
     * policy for the service and collection key that were passed in.
     */
    private static boolean isMatchingPerfDataPolicy(String inSvcName,
            String inCollKey, PolicyAction inAction)
    {
        // The equals calls are made on the arguments, so an action with a null service name or key
        // simply does not match. The arguments themselves must be non-null.
        return ( inAction.getPolicyType() == PolicyType.PerformanceData &&
                 inSvcName.equals( inAction.getServiceName() ) &&
                 inCollKey.equals( inAction.getCollectionKey() ) );
    }

    /**
     * 
     * @return a new schedule
     */
    private static Schedule createPerfDataSchedule()
    {
        Schedule returnSched = new Schedule();
        
        PgMenEdaConfiguration pgmenEdaConfig =
            ConfigManager.inst().getEdaConfigurationBean();
        
        // The report interval is taken as minutes with no initial delay; for example, an interval
        // of 5 fires immediately and then every 5 minutes.
        returnSched.setFrequency( pgmenEdaConfig.getReportInterval() );
        returnSched.setUnit( TimeUnit.Minutes );
        returnSched.setInitialDelay(0);

        return returnSched;
    }

    /**
     * Unregisters the EDA performance data policy and its policy actions
     * for the specified service.
     * 
     * @param serviceName the name of the service
     * @throws PgMenException
     */
    public static void removePerfDataPolicy(String serviceName)
    throws PgMenException
    {
        // look up the "EDA perf data policy" instance for this name
        IPolicyInfo policyInfo = lookupPolicyInfo( serviceName );
        
        // With no policy found, only a warning is logged and nothing is unregistered.
        if (policyInfo == null)
        {
            LOG_RES.logger().warn("0206.0005",
                    new Object[] { serviceName });
        }
        else
        {
            // remove the node in the registry
            PgMenFactory.getRegistry().unregisterPolicy( policyInfo );

            // remove the policy action for each collection key of the service
            Set<String> svcCollKeys = lookupServiceCollectionKeys(serviceName);
            // The policy itself is unregistered first. With an empty key set, no collection key
            // action is removed.
            for (String nextCollKey : svcCollKeys)
            {
                PgMenFactory.getRegistry().unregisterPolicyAction( policyInfo,
                        nextCollKey );
            }

            // remove the service level action, registered under the service name
            if ( !notAlreadyRegistered(serviceName, serviceName) )
            {
                PgMenFactory.getRegistry().unregisterPolicyAction( policyInfo,
                        serviceName );
            }
        }
    }

    /**
     * 
     * @param serviceName
     * @return IPolicyInfo instance or null if the named policy does not exist in the registry
     */
    private static IPolicyInfo lookupPolicyInfo(String serviceName)
    {
        // This name must equal the one used in createPerfDataPolicy; otherwise add would register
        // duplicates and remove would find nothing.
        return PgMenPolicyManager.inst().getPolicyInfo(
                "_EDAPerfDataPolicy_", PolicyType.PerformanceData,
                serviceName);
    }

    private static Set<String> lookupServiceCollectionKeys(String serviceName)
    {
        // retrieve CollectionKeys for this service
        ICollectionKeysRegistry reg = getRegistry();
        
        return reg.keysForService(serviceName);
    }

    private static ICollectionKeysRegistry getRegistry()
    {
        return (ICollectionKeysRegistry)ConfigUtil.getInstance().getBean("collectionKeysRegistry");
    }

    /**
     * Creates a new EDA performance data policy for the specified service.
     */
    private static IPolicyInfo createPerfDataPolicy(String serviceName, String serviceKey, String serviceDisplayName, String serviceVersion)
    {
        PolicyInfo policyInfo = new PerformancePolicyInfo("_EDAPerfDataPolicy_", serviceName,
                PolicyType.PerformanceData);
        policyInfo.setServiceKey(serviceKey);
        policyInfo.setServiceDisplayName(serviceDisplayName);
        policyInfo.setServiceVersion(serviceVersion);

        applyConfigsWithoutConfigurator(policyInfo);
        
        return policyInfo;	
    }
    
    private static void applyConfigsWithoutConfigurator(PolicyInfo inInfo)
    {
    	// Neither request nor response payloads are included in the EDA performance data.
    	DestinationConfig destConfig = new EDAConfig();
		destConfig.setIncludeRequest(PayloadType.NONE);
		destConfig.setIncludeResponse(PayloadType.NONE);
		
		// add the destination configuration to the PolicyInfo in order to
    	// indicate to the governance manager that the data collected should
    	// go to EDA
		inInfo.setDestinationConfig(destConfig);
    }

    
    public ServiceManager getServiceManager() {
            return (ServiceManager)ConfigUtil.getInstance().getBean("serviceManager");
    }

    
}
