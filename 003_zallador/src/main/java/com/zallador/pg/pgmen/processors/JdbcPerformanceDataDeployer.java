/*
 * Registers and unregisters, per API, a performance data policy that writes to a JDBC destination.
 * deploy and undeploy walk the given APIs, and the boolean passed to the constructor decides which
 * of the two acts: true lets deploy call addPerfDataPolicy, false lets undeploy call
 * removePerfDataPolicy. addPerfDataPolicy looks the policy up by a fixed name, the PerformanceData
 * type and the API id, and registers a new one only when none exists. The new policy excludes all
 * payloads and headers and runs on a schedule in minutes taken from the JDBC report interval.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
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
import com.zallador.pg.pgmen.config.PgMenJdbcConfiguration;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.JdbcConfig;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.pgmen.policy.config.PerformancePolicyInfo;
import com.zallador.pg.service.ServiceManager;

import java.util.Collection;

/**
 * Class offering JDBC performance data policy deployment.
 */
public class JdbcPerformanceDataDeployer extends DCProcessor {

    /**
     * Shared static logging resources; removePerfDataPolicy logs its warning through them.
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources
        (JdbcPerformanceDataDeployer.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);
    
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    /**
     * Set once by the constructor; with the opposite value, deploy or undeploy still walks every
     * API but changes nothing.
     */
    protected boolean _addPolicy = false;

    public JdbcPerformanceDataDeployer(boolean addPolicy) {
        _addPolicy = addPolicy;
    }

    protected void exec() throws Exception {
    }

    /* Adds one performance data policy for each api when policies are to be added */
    public void deploy(Collection<GatewayAPI> allAPIS) throws PgMenException {

        String apiId = null, apiName = null;

        for (GatewayAPI api : allAPIS) {
            apiId = api.getId();
            apiName = api.getApiName();

            // When the flag is false, each API is visited without effect.
            if (_addPolicy) { // deploy policy

                addPerfDataPolicy(apiName, apiId);
            }
        }
    }

    public void undeploy(Collection<GatewayAPI> allAPIS) throws PgMenException {

        String apiId = null;

        for (GatewayAPI api : allAPIS) {
            apiId = api.getId();

            if (!_addPolicy) { // undeploy policy

                removePerfDataPolicy(apiId);
            }
        }
    }

    public static void addPerfDataPolicy(String apiName, String apiId) throws PgMenException {
        // An existing policy is left as it is, schedule included, so a repeated deploy registers
        // no duplicate and does not pick up a changed report interval.
        IPolicyInfo policyInfo = lookupPolicyInfo(apiId);
        if (policyInfo == null) {
            policyInfo = createPerfDataPolicy(apiName, apiId);
            Schedule schedule = createPerfDataSchedule();
            // The policy is registered first, then bound to its schedule through
            // registerPolicyAction.
            IPolicyActionRegistry registry = PgMenFactory.getRegistry();
            registry.registerPolicy(policyInfo);
            registry.registerPolicyAction(policyInfo, schedule);
        }
    }
    
    private static Schedule createPerfDataSchedule() {
        Schedule returnSched = new Schedule();
        // The frequency comes from the JDBC configuration and is read as minutes; for example, an
        // interval of 5 gives a run every 5 minutes starting at once, since the initial delay is
        // 0.
        PgMenJdbcConfiguration pgmenJdbcConfig = ConfigManager.inst().getJdbcConfigurationBean();       
        returnSched.setFrequency(pgmenJdbcConfig.getReportInterval());
        returnSched.setUnit(TimeUnit.Minutes);
        returnSched.setInitialDelay(0);
        return returnSched;
    }

    /*
     * Unregisters the performance data policy of the given api. If no such
     * policy is registered, a warning is logged.
     * 
     * @Exception throws PgMenException when there is an error while
     * unregistering policy
     */

    public static void removePerfDataPolicy(String serviceName) throws PgMenException {
        // Uses the same fixed name and type as addPerfDataPolicy, so only policies created there
        // are matched for the given id.
        IPolicyInfo policyInfo = lookupPolicyInfo(serviceName);
        if (policyInfo == null) {
            LOG_RES.logger().warn("0206.0005", new Object[]{serviceName});
        } else {
            PgMenFactory.getRegistry().unregisterPolicy(policyInfo);
        }
    }

    private static IPolicyInfo lookupPolicyInfo(String apiId) {
        // A policy is identified by three parts: the fixed name, the PerformanceData type and the
        // API id.
        return PgMenPolicyManager.inst().getPolicyInfo("_JdbcPerfDataPolicy_", PolicyType.PerformanceData, apiId);
    }

    static IPolicyInfo createPerfDataPolicy(String apiName, String apiId) {
        // The alert interval is read from PgMenConfiguration, not from the JDBC configuration that
        // sets the schedule frequency.
        int alertInterval = PgMenConfiguration.inst().getReportInterval();
        EventPolicyInfo policyInfo = new PerformancePolicyInfo("_JdbcPerfDataPolicy_", apiId, PolicyType.PerformanceData,
                alertInterval);

        policyInfo.setApiName(apiName);
        policyInfo.setApiId(apiId);

        // The destination is built here directly rather than through a configurator bean.
        applyConfigsWithoutConfigurator(policyInfo);

        return (IPolicyInfo) policyInfo;
    }

    private static void applyConfigsWithoutConfigurator(EventPolicyInfo inInfo) {
        // A JdbcConfig with all four settings at NONE sends neither request nor response bodies or
        // headers to the destination.
        DestinationConfig destConfig = new JdbcConfig();
        destConfig.setIncludeRequestPayload(PayloadType.NONE);
        destConfig.setIncludeResponsePayload(PayloadType.NONE);
        destConfig.setIncludeRequestHeaders(PayloadType.NONE);
        destConfig.setIncludeResponseHeaders(PayloadType.NONE);
        inInfo.setDestinationConfig(destConfig);
    }
    
    public ServiceManager getServiceManager() {
        // Fetches the bean named serviceManager on every call; a bean of another type makes the
        // cast throw ClassCastException.
        return (ServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
    }
}
