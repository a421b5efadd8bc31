/*
 * Adds or removes a performance-data policy that reports to the API Portal destination, once for
 * each service the injected service manager lists. exec walks the services and, by the flag fixed
 * at construction, calls addPerfDataPolicy with service scope or removePerfDataPolicy. Adding
 * creates and registers the policy only when none exists under the fixed policy name for that
 * service. It then registers a scheduled action keyed by the service name, or by each collection
 * key not yet in the interval notification cache. Removing unregisters the policy, then its
 * actions under the service's current collection keys and its name. setServiceManager must be
 * called before exec.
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
import com.zallador.pg.pgmen.events.apiportal.APIPortalPublisher;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.APIPortalConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.pgmen.policy.config.PerformancePolicyInfo;
import com.zallador.pg.pgmen.policy.config.PolicyInfo;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.ConfigUtil;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Set;

public class APIPortalPerformanceDataDeployer extends DCProcessor {
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            APIPortalPerformanceDataDeployer.class,
            PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    /**
     * True makes exec add policies for every service; false makes it remove them.
     */
    protected boolean _addPolicy = false;

    /**
     * Stays null until setServiceManager runs; exec would then fail on the first call to names().
     */
    private ServiceManager serviceManager;

    public APIPortalPerformanceDataDeployer(boolean addPolicy) {
        _addPolicy = addPolicy;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zallador.pg.pgmen.processors.DCProcessor#exec()
     */
    protected void exec() throws Exception {

        for (Enumeration e = getServiceManager().names(); e
                .hasMoreElements();) {
            // Each element of the enumeration is cast to Service; any other element type throws
            // ClassCastException.
            Service service = (Service) e.nextElement();
            String serviceName = service.getName();
            String serviceDisplayName = service.getDisplayName();
            String version = service.getDisplayVersion();

            String serviceKey = service.getServiceKey();
            // exec always passes PolicyScope.Service, so actions added here are keyed by service
            // name.
            if (_addPolicy) {
                addPerfDataPolicy(serviceName, serviceKey,
                        PolicyScope.Service, serviceDisplayName, version);
            } else {
                removePerfDataPolicy(serviceName);
            }
        }
    }

    /**
     * Adds a PerfData policy to this deployment
     * 
     * @param serviceName
     * @throws PgMenException
     * 
     */
    public static void addPerfDataPolicy(String serviceName, String serviceKey,
            PolicyScope inScope, String serviceDisplayName,
            String serviceVersion) throws PgMenException {
        // The lookup uses the fixed policy name and PerformanceData type, so if the service
        // already has this policy the whole call does nothing, including action registration.
        IPolicyInfo policyInfo = lookupPolicyInfo(serviceName);
        if (policyInfo == null) {
            // don't register policy if it exists
            policyInfo = createPerfDataPolicy(serviceName, serviceKey,
                    serviceDisplayName, serviceVersion);
            PgMenFactory.getRegistry().registerPolicy(policyInfo);
            // Used as-is in the service-scope branch; the collection-key branch replaces it with a
            // new one for each key.
            Schedule schedule = createPerfDataSchedule();
            if (PolicyScope.CollectionKey == inScope) {
                Set<String> svcCollKeys = lookupServiceCollectionKeys(serviceName);

                // Every key gets its own Schedule object, so actions never share one instance;
                // keys that already have a PerformanceData action for this service are skipped.
                for (String nextCollKey : svcCollKeys) {
                    if (APIPortalPerformanceDataDeployer.notAlreadyRegistered(
                            serviceName, nextCollKey)) {
                        // reset the schedule to initially fire immediately
                        schedule = createPerfDataSchedule();
                        PgMenFactory.getRegistry().registerPolicyAction(
                                policyInfo, schedule, nextCollKey);
                    }
                }
            } else {
                PgMenFactory.getRegistry().registerPolicyAction(policyInfo,
                        schedule, serviceName);
            }
        }
    }

    /**
     * Returns true when no cached action is a PerformanceData action for this service and key; the
     * loop has no early exit, so it visits every action each time.
     */
    private static boolean notAlreadyRegistered(final String inSvcName,
            final String inCollKey) {
        boolean actionRegistered = false;
        final Collection<PolicyAction> allActions = APIPortalPerformanceDataDeployer
                .registeredPolicyActions();
        for (final PolicyAction nextAction : allActions) {
            if (APIPortalPerformanceDataDeployer.isMatchingPerfDataPolicy(
                    inSvcName, inCollKey, nextAction)) {
                actionRegistered = true;
            }
        }

        return !actionRegistered;
    }

    private static Collection<PolicyAction> registeredPolicyActions() {
        final IntervalNotificationCache cache = CacheManager.inst()
                .getIntervalNotificationCache();
        return cache.getPolicyActions();
    }

    /**
     * All three fields must match. equals is called on the arguments, so a null argument throws,
     * while a null name or key on the action just fails to match.
     */
    private static boolean isMatchingPerfDataPolicy(final String inSvcName,
            final String inCollKey, final PolicyAction inAction) {
        return inAction.getPolicyType() == PolicyType.PerformanceData
                && inSvcName.equals(inAction.getServiceName())
                && inCollKey.equals(inAction.getCollectionKey());
    }

    /**
     * Frequency is the API Portal publisher's report interval in minutes, with zero initial delay;
     * a report interval of 5 gives a run at once and then every 5 minutes.
     */
    private static Schedule createPerfDataSchedule() {
        Schedule returnSched = new Schedule();
        
        APIPortalPublisher apiPortalConfig = ConfigManager.inst().getAPIPortalConfigurationBean();
		
        returnSched.setFrequency(apiPortalConfig.getReportInterval());
        returnSched.setUnit(TimeUnit.Minutes);
        returnSched.setInitialDelay(0);
        return returnSched;
    }

    /**
     * Removes a performance data policy from this deployment
     * 
     * @param serviceName
     * @throws PgMenException
     * 
     */
    public static void removePerfDataPolicy(String serviceName)
            throws PgMenException {
        IPolicyInfo policyInfo = lookupPolicyInfo(serviceName);
        // No policy under the fixed name for this service: only a warning is logged and no actions
        // are touched.
        if (policyInfo == null) {
            Object[] params = { serviceName };
            LOG_RES.logger().warn("0206.0005", params);
            // can't unregister a non existing policy!
        } else {
            // The policy is unregistered first. After that, actions keyed by the service's
            // current collection keys and the action keyed by the service name are unregistered.
            PgMenFactory.getRegistry().unregisterPolicy(policyInfo);
            // Now unregister the actions
            Set<String> svcCollKeys = lookupServiceCollectionKeys(serviceName);
            // Actions are unregistered only under the keys the registry returns at this moment.
            for (String nextCollKey : svcCollKeys) {
                PgMenFactory.getRegistry().unregisterPolicyAction(policyInfo,
                        nextCollKey);
            }
            // The service-name action is unregistered whatever scope was used to add it, which
            // covers the action exec registers.
            PgMenFactory.getRegistry().unregisterPolicyAction(policyInfo,
                    serviceName);
        }
    }

    private static IPolicyInfo lookupPolicyInfo(String serviceName) {
        // Uses the same fixed name that createPerfDataPolicy assigns, so this lookup finds the
        // policies this class builds; changing one name without the other breaks both add and
        // remove.
        return PgMenPolicyManager.inst().getPolicyInfo("_APIPortalPerfDataPolicy_",
                PolicyType.PerformanceData, serviceName);
    }

    private static Set<String> lookupServiceCollectionKeys(String serviceName) {
        ICollectionKeysRegistry reg = getRegistry();
        Set<String> keys = reg.keysForService(serviceName);
        return keys;
    }

    private static ICollectionKeysRegistry getRegistry() {
        // The registry is fetched by bean name on every call; a bean of another type throws
        // ClassCastException here.
        ICollectionKeysRegistry reg = (ICollectionKeysRegistry) ConfigUtil
                .getInstance().getBean("collectionKeysRegistry");
        return reg;
    }

    private static IPolicyInfo createPerfDataPolicy(String serviceName,
            String serviceKey, String serviceDisplayName, String serviceVersion) {
        final PolicyInfo policyInfo = new PerformancePolicyInfo(
                "_APIPortalPerfDataPolicy_", serviceName,
                PolicyType.PerformanceData);
        policyInfo.setServiceKey(serviceKey);
        policyInfo.setServiceDisplayName(serviceDisplayName);
        policyInfo.setServiceVersion(serviceVersion);
        APIPortalPerformanceDataDeployer.applyConfigsWithoutConfigurator(policyInfo);
        return policyInfo;
    }

    /*
     * Sets a hard-coded API Portal destination that includes neither request
     * nor response payloads.
     */
    private static void applyConfigsWithoutConfigurator(final PolicyInfo inInfo) {
        // Each new policy gets its own destination object, set to include neither request nor
        // response payloads.
        final DestinationConfig reportingConfig = new APIPortalConfig();
        reportingConfig.setIncludeRequest(PayloadType.NONE);
        reportingConfig.setIncludeResponse(PayloadType.NONE);
        inInfo.setDestinationConfig(reportingConfig);
    }

    public void setServiceManager(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

}
