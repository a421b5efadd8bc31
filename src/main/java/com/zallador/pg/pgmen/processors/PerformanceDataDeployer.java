/*
 * Registers or removes a performance-data policy named "_PerfDataPolicy_" for every service the
 * service manager lists, choosing add or remove by the flag given at construction.
 * addPerfDataPolicy acts only when no such policy exists: it builds one, registers it and then
 * registers scheduled actions either per collection key or under the service name, following the
 * service's default policy scope. Destination settings come from the "PerfDataDestConfigurator"
 * bean when one is configured, and otherwise from a MetricsConfig that excludes payloads.
 * removePerfDataPolicy unregisters the policy and then its actions, and only warns when the policy
 * is absent. Action schedules use the report interval of the main configuration bean, in minutes.
 */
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
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigurator;
import com.zallador.pg.pgmen.policy.config.MetricsConfig;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.pgmen.policy.config.PerformancePolicyInfo;
import com.zallador.pg.pgmen.policy.config.PolicyInfo;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.ConfigUtil;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Set;

public class PerformanceDataDeployer extends DCProcessor {
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources( PerformanceDataDeployer.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS );
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    /* boolean to track whether we are adding or removing perf data policy */
    protected boolean _addPolicy = false;

    public PerformanceDataDeployer( boolean addPolicy ) {
        _addPolicy = addPolicy;
    }

    @Override
    protected void exec() throws Exception {
        Enumeration<String> serviceNames = getServiceManager().names();
        while( serviceNames.hasMoreElements() ) {
            // Only the add path needs the Service; removal works from the enumerated name alone.
            String serviceName = serviceNames.nextElement();
            if( _addPolicy ) {
                Service service = getServiceManager().get( serviceName );
                String displayName = service.getDisplayName();
                String version = service.getDisplayVersion();
                String key = service.getServiceKey();
                // The default scope chooses between per-collection-key actions and one action
                // keyed by service name.
                addPerfDataPolicy( serviceName, key, service.getDefaultPolicyScope(), displayName, version );
            } else {
                removePerfDataPolicy( serviceName );
            }
        }
    }

    /**
     * 
     * @param serviceName
     * @throws PgMenException
     */
    public static void addPerfDataPolicy( String serviceName, String serviceKey, PolicyScope scope, String serviceDisplayName, String serviceVersion ) throws PgMenException {
        IPolicyInfo policyInfo = lookupPolicyInfo( serviceName );
        // An existing policy makes this a no-op, so calling it again for the same service
        // registers nothing new.
        if( policyInfo == null ) {
            policyInfo = createPerfDataPolicy( serviceName, serviceKey, serviceDisplayName, serviceVersion );
            // The policy is registered ahead of any action.
            PgMenFactory.getRegistry().registerPolicy( policyInfo );

            Schedule schedule = createPerfDataSchedule();
            if( PolicyScope.CollectionKey == scope ) {
                // An empty key set leaves the new policy registered without actions.
                Set<String> svcCollKeys = lookupServiceCollectionKeys( serviceName );
                for( String nextCollKey : svcCollKeys ) {
                    // Skips a key that already has a cached performance-data action for this
                    // service; each action registered gets a fresh Schedule.
                    if( notAlreadyRegistered( serviceName, nextCollKey ) ) {
                        schedule = createPerfDataSchedule();
                        PgMenFactory.getRegistry().registerPolicyAction( policyInfo, schedule, nextCollKey );
                    }
                }
            } else {
                // Other scopes get exactly one action, keyed by the service name.
                PgMenFactory.getRegistry().registerPolicyAction( policyInfo, schedule, serviceName );
            }
        }
    }

    /**
     * 
     * @param inSvcName
     * @param inCollKey
     * @return
     */
    private static boolean notAlreadyRegistered( String inSvcName, String inCollKey ) {

        // Every cached action is checked with no early exit; true means none matched, which is
        // also the result for an empty cache.
        boolean actionRegistered = false;
        Collection<PolicyAction> allActions = registeredPolicyActions();
        for( PolicyAction nextAction : allActions ) {
            if( isMatchingPerfDataPolicy( inSvcName, inCollKey, nextAction ) ) {
                actionRegistered = true;
            }
        }

        return !actionRegistered;
    }

    private static Collection<PolicyAction> registeredPolicyActions() {
        IntervalNotificationCache cache = CacheManager.inst().getIntervalNotificationCache();
        return cache.getPolicyActions();
    }

    private static boolean isMatchingPerfDataPolicy( String inSvcName, String inCollKey, PolicyAction inAction ) {
        // Compares only the type, service name and collection key, not the policy name; a null
        // inSvcName throws once the type matches, while null fields on the action just fail to
        // match.
        return inAction.getPolicyType() == PolicyType.PerformanceData && inSvcName.equals( inAction.getServiceName() ) && inCollKey.equals( inAction.getCollectionKey() );
    }

    private static Schedule createPerfDataSchedule() {
        Schedule returnSched = new Schedule();
        // Reads the main configuration bean rather than the EDA one; a report interval of 15, for
        // example, yields a 15-minute schedule with zero initial delay.
        PgMenConfiguration pgmenConfig = ConfigManager.inst().getConfigurationBean();

        returnSched.setFrequency( pgmenConfig.getReportInterval() );
        returnSched.setUnit( TimeUnit.Minutes );
        returnSched.setInitialDelay( 0 );

        return returnSched;
    }

    /**
     * 
     * @param serviceName
     * @throws PgMenException
     */
    public static void removePerfDataPolicy( String serviceName ) throws PgMenException {
        IPolicyInfo policyInfo = lookupPolicyInfo( serviceName );
        if( policyInfo == null ) {
            // Removing a missing policy only logs a warning naming the service; nothing is thrown.
            LOG_RES.logger().warn( "0206.0005", new Object[]{ serviceName } );
        } else {
            // The policy is unregistered first, then one action per collection key currently known
            // for the service, and any action registered under the service name itself.
            boolean svcNameActionRegistered = !notAlreadyRegistered( serviceName, serviceName );
            PgMenFactory.getRegistry().unregisterPolicy( policyInfo );
            Set<String> svcCollKeys = lookupServiceCollectionKeys( serviceName );
            for( String nextCollKey : svcCollKeys ) {
                // Every currently known key is unregistered, whether or not it had an action.
                PgMenFactory.getRegistry().unregisterPolicyAction( policyInfo, nextCollKey );
            }
            // Skipped when the service name is also one of its keys, since the loop already
            // handled it; service "billing" with keys {"billing"} is unregistered once.
            if( svcNameActionRegistered && !svcCollKeys.contains( serviceName ) ) {
                PgMenFactory.getRegistry().unregisterPolicyAction( policyInfo, serviceName );
            }
        }
    }

    /**
     * 
     * @param serviceName
     * @return
     */
    private static IPolicyInfo lookupPolicyInfo( String serviceName ) {
        // The fixed name must match the one createPerfDataPolicy uses, or adds would repeat and
        // removals would only warn.
        return PgMenPolicyManager.inst().getPolicyInfo( "_PerfDataPolicy_", PolicyType.PerformanceData, serviceName );
    }

    /**
     * 
     * @param serviceName
     * @return
     */
    private static Set<String> lookupServiceCollectionKeys( String serviceName ) {
        ICollectionKeysRegistry reg = getRegistry();
        return reg.keysForService( serviceName );
    }

    /**
     * 
     * @return
     */
    private static ICollectionKeysRegistry getRegistry() {
        // Looked up by bean name on each call.
        return (ICollectionKeysRegistry) ConfigUtil.getInstance().getBean( "collectionKeysRegistry" );
    }

    /**
     * Creates a PerformancePolicyInfo object with the passed-in service name,
     * key, display name and version.
     * 
     * @param serviceName
     * @param serviceKey
     * @param serviceDisplayName
     * @param serviceVersion
     * @return An IPolicyInfo object.
     */
    static IPolicyInfo createPerfDataPolicy( String serviceName, String serviceKey, String serviceDisplayName, String serviceVersion ) {
        // Package-private, so other classes in this package can build the same policy without
        // registering it.
        PolicyInfo policyInfo = new PerformancePolicyInfo( "_PerfDataPolicy_", serviceName, PolicyType.PerformanceData );
        policyInfo.setServiceKey( serviceKey );
        policyInfo.setServiceDisplayName( serviceDisplayName );
        policyInfo.setServiceVersion( serviceVersion );
        DestinationConfigurator dc = getConfigurator();
        // When the configurator lookup gives null the MetricsConfig defaults apply; otherwise the
        // configurator sets the destination configs.
        if( dc == null ) {
            applyConfigsWithoutConfigurator( policyInfo );
        } else {
            dc.applyDestConfigs( policyInfo );
        }
        return policyInfo;
    }

    private static DestinationConfigurator getConfigurator() {
        return (DestinationConfigurator) ConfigUtil.getInstance().getBean( "PerfDataDestConfigurator" );
    }

    /**
     * Applys default config values for destinations.
     * 
     * @param inInfo
     *            the policy in question
     */
    private static void applyConfigsWithoutConfigurator( PolicyInfo inInfo ) {
        // Default destination is a metrics destination with request and response payloads
        // excluded.
        DestinationConfig destConfig = new MetricsConfig();
        destConfig.setIncludeRequest( PayloadType.NONE );
        destConfig.setIncludeResponse( PayloadType.NONE );
        inInfo.setDestinationConfig( destConfig );
    }

    public ServiceManager getServiceManager() {
        // Fetched from configuration on each call, so exec looks it up once for the enumeration
        // and again for each service it adds.
        return (ServiceManager) ConfigUtil.getInstance().getBean( "serviceManager" );
    }
}
