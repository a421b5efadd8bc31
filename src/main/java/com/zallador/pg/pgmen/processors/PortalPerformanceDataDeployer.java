/*
 * Registers and removes the per-API performance data policy named "_PortalPerfDataPolicy_", which
 * reports to API Portal. exec is empty, so callers invoke deploy or undeploy with a collection of
 * APIs. The _addPolicy flag set at construction decides which of the two does anything: deploy
 * acts only when it is true, and undeploy only when it is false. The static helpers look up,
 * build, schedule and unregister the policy directly through the PgMenFactory registry.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.EventPolicyInfo;
import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.TimeUnit;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.config.PgMenPortalConfiguration;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.pgmen.policy.config.PerformancePolicyInfo;
import com.zallador.pg.pgmen.policy.config.PortalConfig;
import com.zallador.pg.service.ServiceManager;

import java.util.Collection;

/**
 * Deploys and removes the performance data policies that report to API Portal.
 */
public class PortalPerformanceDataDeployer extends DCProcessor {

    protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources( PortalPerformanceDataDeployer.class,
                                                                                ILoggerProvider.LoggingFacility.MEN_PROCESSORS );
    /**
     * Instance fields filled from the static LOG_RES when each deployer is created.
     */
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    protected boolean _addPolicy = false;

    public PortalPerformanceDataDeployer(boolean addPolicy) {
        _addPolicy = addPolicy;
    }

    @Override
    protected void exec() throws Exception {
    }

    public void deploy(Collection<GatewayAPI> allAPIS ) throws PgMenException {
        String apiID = null;
        String apiName = null;
        for (GatewayAPI api : allAPIS) {
            apiID = api.getId();
            apiName = api.getApiName();
            // With _addPolicy false the loop visits every API and adds nothing.
            if (_addPolicy) {
                addPerfDataPolicy(apiName, apiID);
            }
        }
    }

    public void undeploy( Collection<GatewayAPI> allAPIS ) throws PgMenException {

        String apiID = null;
        for (GatewayAPI api : allAPIS) {
            apiID = api.getId();

            // With _addPolicy true every API is skipped, so a given instance can either deploy or
            // undeploy, never both.
            if (_addPolicy)
                continue;

            removePerfDataPolicy(apiID);
        }
    }

    public static void addPerfDataPolicy(String apiName, String apiID ) throws PgMenException {
        IPolicyInfo policyInfo = lookupPolicyInfo(apiID);
        // An existing policy is kept as it is, so a changed portal report interval does not reach
        // an API that already has the policy.
        if (policyInfo != null)
            return;

        policyInfo = createPerfDataPolicy(apiName, apiID);
        Schedule schedule = createPerfDataSchedule();
        IPolicyActionRegistry registry = PgMenFactory.getRegistry();
        // The policy is registered first, then its action with the portal schedule.
        registry.registerPolicy(policyInfo);
        registry.registerPolicyAction(policyInfo, schedule);
    }

    /**
     * Builds a schedule that runs at the portal report interval, in minutes.
     */
    private static Schedule createPerfDataSchedule() {
        Schedule returnSched = new Schedule();
        PgMenPortalConfiguration pgmenPortalConfig = ConfigManager.inst().getPortalConfigurationBean();
        returnSched.setFrequency( pgmenPortalConfig.getReportInterval() );
        returnSched.setUnit( TimeUnit.Minutes );
        returnSched.setInitialDelay( 0 );
        return returnSched;
    }

    public static void removePerfDataPolicy(String apiId ) throws PgMenException {
        IPolicyInfo policyInfo = lookupPolicyInfo(apiId);
        if (policyInfo == null){
            // A missing policy is logged at warn level with the API id, and no exception is
            // thrown.
            LOG_RES.logger().warn("0206.0005",apiId);
        }
        else {
            PgMenFactory.getRegistry().unregisterPolicy(policyInfo);
        }
    }

    private static IPolicyInfo lookupPolicyInfo(String apiId ) {
        // This is the same fixed name that createPerfDataPolicy uses, so lookup and removal find
        // what addPerfDataPolicy registered.
        return PgMenPolicyManager.inst().getPolicyInfo("_PortalPerfDataPolicy_",
                                                       PolicyType.PerformanceData,
                                                       apiId);
    }

    static IPolicyInfo createPerfDataPolicy(String apiName, String apiID ) {
        // The alert interval comes from the general PgMen report interval, while the schedule
        // frequency comes from the portal report interval.
        int alertInterval = PgMenConfiguration.inst().getReportInterval();
        IPolicyInfo policyInfo = new PerformancePolicyInfo("_PortalPerfDataPolicy_", apiID,
                                                               PolicyType.PerformanceData, alertInterval);
        policyInfo.setApiName(apiName);
        policyInfo.setApiId(apiID);
        applyConfigsWithoutConfigurator(policyInfo);
        return policyInfo;
    }

    /**
     * Sets a portal destination that includes no payloads or headers.
     */
    private static void applyConfigsWithoutConfigurator(IPolicyInfo inInfo ) {
        DestinationConfig destConfig = new PortalConfig();
        destConfig.setIncludeRequestPayload(PayloadType.NONE);
        destConfig.setIncludeResponsePayload(PayloadType.NONE);
        destConfig.setIncludeRequestHeaders(PayloadType.NONE);
        destConfig.setIncludeResponseHeaders(PayloadType.NONE);
        inInfo.setDestinationConfig(destConfig);
    }

    public ServiceManager getServiceManager() {
        // Fetches the "serviceManager" bean anew on each call; no code in this class calls it.
        return (ServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
    }
}
