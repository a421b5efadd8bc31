/*
 * Manages one license data policy per API. When exec runs, it walks the collection given to the
 * constructor and, depending on the boolean flag, either replaces or removes each API's policy;
 * with a null collection it returns at once. Adding always unregisters any existing policy of the
 * same name first. It then builds a LicensePolicyInfo whose destination is set by the
 * LicenseDestinationConfigurator bean, and registers it with a five-minute schedule whose first
 * run waits until the next full hour. Removal checks both the current policyName and the default
 * literal and logs at info level when nothing is found.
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
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.config.LicensePolicyInfo;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;

public class LicenseDataDeployer extends DCProcessor {

    protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources
                (LicenseDataDeployer.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);

    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    protected boolean _addPolicy = false;
    /**
     * This name, together with the LicenseData type and the API id, identifies one policy in
     * PgMenPolicyManager.
     */
    String policyName="_licenseDataPolicy_";
    /**
     * The APIs that exec processes; when it is null, exec does nothing.
     */
    Collection<GatewayAPI> deployAPIS = null;
    /**
     * Minutes between scheduled runs of the license policy.
     */
    private static final int LICENSE_ACCUMULATOR_FREQUENCY = 5;


    public LicenseDataDeployer(boolean addPolicy) {
        // Leaves deployAPIS null, so exec does nothing and work happens only through
        // addLicenseDataPolicy.
        this(addPolicy,null);
    }

    public LicenseDataDeployer(boolean addPolicy, Collection<GatewayAPI> allAPIs) {
        _addPolicy = addPolicy;
        policyName = "_licenseDataPolicy_";
        deployAPIS = allAPIs;
    }

    protected String getBundleName() {
        return LOG_RES.bundleName();
    }


    @Override
    protected void exec() throws Exception {
        if ( deployAPIS == null) {
            return;
        }
        String apiId = null, apiName = null;
        for (GatewayAPI api : deployAPIS) {
            apiId = api.getId();
            apiName = api.getApiName();
            // The flag picks add or remove for each API in the collection, not once for the whole
            // run.
            if (_addPolicy) {
                addLicenseDataPolicy(apiName, apiId);
            } else {
                removeLicenseDataPolicy(apiId);
            }
        }
        
    }

    private IPolicyInfo createLicenseDataPolicy(String apiName, String apiId) {
        EventPolicyInfo policyInfo = new LicensePolicyInfo(policyName, apiId, PolicyType.LicenseData);
        policyInfo.setApiName(apiName);
        policyInfo.setApiId(apiId);

        // The destination settings are supplied by the LicenseDestinationConfigurator bean rather
        // than built in this class.
        getDestinationConfigurator().setDestinationConfig(policyInfo);

        return (IPolicyInfo) policyInfo;
    }

    public void addLicenseDataPolicy(String apiName, String apiId) {
        IPolicyInfo policyInfo = lookupPolicyInfo(apiId, policyName);
        // A policy that already exists is replaced, not kept, so every add registers afresh with a
        // schedule aligned to the next hour.
        if (policyInfo != null) {
            removeLicenseDataPolicy(apiId, policyName);
        }
        policyInfo = createLicenseDataPolicy(apiName, apiId);
        Schedule schedule = createLicenseDataSchedule();
        IPolicyActionRegistry registry = PgMenFactory.getRegistry();
        registry.registerPolicy(policyInfo);
        registry.registerPolicyAction(policyInfo, schedule);
    }

    private Schedule createLicenseDataSchedule() {
        Schedule returnSched = new Schedule();
        returnSched.setFrequency(LICENSE_ACCUMULATOR_FREQUENCY);
        returnSched.setUnit(TimeUnit.Minutes);
        // The cast is safe in range because the delay is at most 60 minutes.
        returnSched.setInitialDelay((int) minutesToNextHour());
        return returnSched;
    }

    private long minutesToNextHour() {
        // Example: at 10:37:20, plusHours gives 11:37:20 and truncation gives 11:00; until counts
        // whole minutes, so 22 is returned. At exactly 10:00:00 the result is 60.
        LocalDateTime nextHour = LocalDateTime.now().plusHours(1).truncatedTo(ChronoUnit.HOURS);
        return LocalDateTime.now().until(nextHour, ChronoUnit.MINUTES);
    }

    private void removeLicenseDataPolicy(String apiID) throws PgMenException {
        // Removes under both the instance policyName and the default literal, so a policy
        // registered under either name is cleared.
        removeLicenseDataPolicy(apiID, policyName);
        removeLicenseDataPolicy(apiID, "_licenseDataPolicy_");
    }

    private void removeLicenseDataPolicy(String apiID, String policyName) throws PgMenException {
        IPolicyInfo policyInfo = lookupPolicyInfo(apiID, policyName);
        if (policyInfo == null) {
            // A missing policy is only logged at info level and is not treated as an error.
            LOG_RES.logger().info("0005.0052", new Object[]{apiID});
        } else {
            PgMenFactory.getRegistry().unregisterPolicy(policyInfo);
        }
    }
    
    private IPolicyInfo lookupPolicyInfo(String apiId, String policyName) {
        return PgMenPolicyManager.inst().getPolicyInfo(policyName, PolicyType.LicenseData, apiId);
    }
    
    private ILicenseDestinationConfigurator getDestinationConfigurator() {
        // The bean is fetched on every call and cast to the configurator interface.
        return (ILicenseDestinationConfigurator) BeanConfigUtil.getInstance().getBean("LicenseDestinationConfigurator");
    }
}
