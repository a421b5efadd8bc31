/*
 * Registers or removes a performance-data policy named "_JdbcPerfDataPolicy_" for every service
 * known to the service manager, with a JdbcConfig destination that excludes request and response
 * payloads. exec walks the services and, depending on the flag fixed at construction, calls
 * addPerfDataPolicy or removePerfDataPolicy; both are also public static and can be called for a
 * single service. Adding does nothing when the policy already exists; otherwise it registers the
 * policy and then either one scheduled action per collection key or one under the service name,
 * following the service's default scope. Removal unregisters the policy and then its actions.
 * Beans and caches are looked up again on each call rather than held in fields.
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
import com.zallador.pg.pgmen.events.eda.PgMenEdaConfiguration;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.JdbcConfig;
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
 *
 * Jdbc Perf Data Deployer
 *
 */
public class JdbcPerformanceDataDeployer extends DCProcessor {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(JdbcPerformanceDataDeployer.class,
            PGLoggingResources.LoggingFacility.MEN_PROCESSORS);

    /**
     * Per-instance copies of the bundle name and class loader of the shared static logging
     * resources.
     */
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    /* boolean to track whether we are adding or removing perf data policy */
    protected boolean _addPolicy = false;

    public JdbcPerformanceDataDeployer( boolean addPolicy ) {
        // Fixed for the life of the processor, so a single exec run either adds for all services
        // or removes for all.
        _addPolicy = addPolicy;
    }

    @Override
    protected void exec() throws Exception {
        // getServiceManager fetches the "serviceManager" bean on every call, so the enumeration
        // and each get below use separate lookups.
        Enumeration<String> serviceNames = getServiceManager().names();
        while( serviceNames.hasMoreElements() ) {
            Service service = getServiceManager().get( serviceNames.nextElement() );
            // The policy is keyed on the service's own name rather than the enumerated name, and
            // the service is fetched even when only removing.
            String name = service.getName();
            String displayName = service.getDisplayName();
            String version = service.getDisplayVersion();
            String key = service.getServiceKey();
            if( _addPolicy ) {
                // The service's default policy scope decides whether actions are keyed by
                // collection key or by service name.
                addPerfDataPolicy( name, key, service.getDefaultPolicyScope(), displayName, version );
            } else {
                removePerfDataPolicy( name );
            }
        }
    }

    /**
     *  Add perf data policy for JDBC
     *
     * @param serviceName
     * @throws PgMenException
     */
    public static void addPerfDataPolicy( String serviceName, String serviceKey, PolicyScope scope, String serviceDisplayName, String serviceVersion ) throws PgMenException {
        // A non-null result means the policy already exists, and then nothing is registered, so
        // repeated runs do not register it twice.
        IPolicyInfo policyInfo = lookupPolicyInfo( serviceName );
        if( policyInfo == null ) {
            policyInfo = createPerfDataPolicy( serviceName, serviceKey, serviceDisplayName, serviceVersion );
            // The policy is registered ahead of any of its actions.
            PgMenFactory.getRegistry().registerPolicy( policyInfo );

            Schedule schedule = createPerfDataSchedule();
            if( PolicyScope.CollectionKey == scope ) {
                // If the service has no collection keys, the loop does nothing and the policy
                // stays registered with no action.
                Set<String> svcCollKeys = lookupServiceCollectionKeys( serviceName );
                for( String nextCollKey : svcCollKeys ) {
                    // Skips keys for which a performance-data action for this service is already
                    // in the interval notification cache.
                    if( notAlreadyRegistered( serviceName, nextCollKey ) ) {
                        // Each action registered gets its own Schedule instance.
                        schedule = createPerfDataSchedule();
                        PgMenFactory.getRegistry().registerPolicyAction( policyInfo, schedule, nextCollKey );
                    }
                }
            } else {
                // For any other scope a single action is keyed by the service name.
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

        // Scans every cached action without stopping at the first match; true comes back only when
        // none matches, which includes an empty cache. Matching checks the policy type and not the
        // policy name, so an action from another performance-data policy with the same service and
        // key also counts.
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
        // Once the type matches, a null inSvcName throws NullPointerException, while an action
        // whose service name or collection key is null simply does not match.
        return inAction.getPolicyType() == PolicyType.PerformanceData && inSvcName.equals( inAction.getServiceName() ) && inCollKey.equals( inAction.getCollectionKey() );
    }

    private static Schedule createPerfDataSchedule() {

        Schedule returnSched = new Schedule();
        PgMenEdaConfiguration pgmenEdaConfig = ConfigManager.inst().getEdaConfigurationBean();

        // The interval comes from the EDA configuration bean and is counted in minutes with no
        // initial delay; a report interval of 5, for example, gives an action every 5 minutes.
        returnSched.setFrequency( pgmenEdaConfig.getReportInterval() );
        returnSched.setUnit( TimeUnit.Minutes );
        returnSched.setInitialDelay( 0 );

        return returnSched;
    }

    /**
     * Remove perf data policy for JDBC
     *
     * @param serviceName
     * @throws PgMenException
     */
    public static void removePerfDataPolicy( String serviceName ) throws PgMenException {
        IPolicyInfo policyInfo = lookupPolicyInfo( serviceName );
        if( policyInfo == null ) {
            LOG_RES.logger().warn( "0206.0005", new Object[]{ serviceName } );
        } else {
            // The policy is unregistered first. Its actions are then unregistered once for each
            // collection key currently known for the service, and under the service name if an
            // action is registered with that key.
            boolean hasServiceNameAction = !notAlreadyRegistered( serviceName, serviceName );
            PgMenFactory.getRegistry().unregisterPolicy( policyInfo );
            // Keys are read after the policy is unregistered, and each current key is unregistered
            // whether or not an action was registered for it.
            Set<String> svcCollKeys = lookupServiceCollectionKeys( serviceName );
            for( String nextCollKey : svcCollKeys ) {
                PgMenFactory.getRegistry().unregisterPolicyAction( policyInfo, nextCollKey );
            }
            // The contains check avoids a second unregister when the service name is itself one of
            // the keys; for service "orders" with keys {"orders", "eu"}, the loop has already
            // handled "orders".
            if( hasServiceNameAction && !svcCollKeys.contains( serviceName ) ) {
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
        // Looks up by the fixed policy name, the performance-data type and the service name; null
        // means no such policy exists.
        return PgMenPolicyManager.inst().getPolicyInfo( "_JdbcPerfDataPolicy_", PolicyType.PerformanceData, serviceName );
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
        // The registry bean is fetched from configuration on each call rather than cached.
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
    private static IPolicyInfo createPerfDataPolicy( String serviceName, String serviceKey, String serviceDisplayName, String serviceVersion ) {
        // Uses the same fixed name that lookupPolicyInfo searches for, so later adds see this
        // policy and removals find it.
        PolicyInfo policyInfo = new PerformancePolicyInfo(
                "_JdbcPerfDataPolicy_",
                serviceName,
                PolicyType.PerformanceData );
        policyInfo.setServiceKey( serviceKey );
        policyInfo.setServiceDisplayName( serviceDisplayName );
        policyInfo.setServiceVersion( serviceVersion );
        // No destination configurator is consulted here; the JDBC defaults are always applied.
        applyConfigsWithoutConfigurator( policyInfo );
        return policyInfo;
    }

    /**
     * Applys default config values for destinations.
     *
     * @param inInfo
     *            the policy in question
     */
    private static void applyConfigsWithoutConfigurator( PolicyInfo inInfo ) {
        // The JDBC destination excludes both request and response payloads.
        DestinationConfig destConfig = new JdbcConfig();
        destConfig.setIncludeRequest( PayloadType.NONE );
        destConfig.setIncludeResponse( PayloadType.NONE );
        inInfo.setDestinationConfig( destConfig );
    }

    public ServiceManager getServiceManager() {
        return (ServiceManager) ConfigUtil.getInstance().getBean( "serviceManager" );
    }
}
