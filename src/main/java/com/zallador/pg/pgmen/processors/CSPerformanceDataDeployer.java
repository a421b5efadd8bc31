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
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.config.PgMenESConfiguration;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.ESConfig;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.pgmen.policy.config.PerformancePolicyInfo;
import com.zallador.pg.service.ServiceManager;

import java.util.Collection;

/**
 * This processor class adds a Performance Data Aggregation Policy for each API. MEN core uses this policy to
 * aggregate the performance data of the API.
 */
public class CSPerformanceDataDeployer extends DCProcessor {
	protected final static GatewayLoggingResources LOG_RES = new GatewayLoggingResources(PortalPerformanceDataDeployer.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	/**
	 * True makes deploy add policies and undeploy do nothing. False makes deploy do nothing and
	 * undeploy remove them.
	 */
	protected boolean _addPolicy = false;

	public CSPerformanceDataDeployer(boolean addPolicy) {
		_addPolicy = addPolicy;
	}

	protected void exec() throws Exception {

	}

	protected String getBundleName() {
		return LOG_RES.bundleName();
	}

	/**
	 * Adds the Performance Data Aggregation Policy for each of the given APIs if policies are to be added.
	 * 
	 * @param allAPIS
	 * @throws PgMenException
	 */
	public void deploy(Collection<GatewayAPI> allAPIS) throws PgMenException {

		String apiId = null;
		String apiName = null;
		// An empty collection does nothing. A null collection throws NullPointerException.
		for (GatewayAPI api : allAPIS) {
			apiId = api.getId();
			apiName = api.getApiName();
			if (_addPolicy) {
				addPerfDataPolicy(apiName, apiId);
			}
		}

	}

	/**
	 * Removes the Performance Data Aggregation Policy for each of the given APIs unless policies are to be added.
	 * 
	 * @param allAPIS
	 * @throws PgMenException
	 */
	public void undeploy(Collection<GatewayAPI> allAPIS) throws PgMenException {
		String apiId = null;
		for (GatewayAPI api : allAPIS) {
			apiId = api.getId();
			if (_addPolicy) {

			} else {
				removePerfDataPolicy(apiId);
			}
		}
	}

	/**
	 * Creates a Performance Data Aggregation {@link IPolicyInfo} and a {@link Schedule} for the API and registers
	 * them, unless a policy for the API already exists.
	 * 
	 * @param apiName
	 * @param apiId
	 * @throws PgMenException
	 */

	public static void addPerfDataPolicy(String apiName, String apiId) throws PgMenException {
		// The lookup is keyed by "_CSPerfDataPolicy_", the PerformanceData type and the API id, so
		// repeated calls for one id register it only once.
		IPolicyInfo policyInfo = lookupPolicyInfo(apiId);

		if (policyInfo == null) {
			// Initialize a new policy info for the targeted service!
			policyInfo = createPerfDataPolicy(apiName, apiId);
			Schedule schedule = createPerfDataSchedule();

			IPolicyActionRegistry registry = PgMenFactory.getRegistry();

			// Register the policy
			registry.registerPolicy(policyInfo);
			// The policy is registered first, and the schedule is then bound to that same policy
			// instance.
			registry.registerPolicyAction(policyInfo, schedule);
		}
	}

	private static Schedule createPerfDataSchedule() {
		Schedule returnSched = new Schedule();

		// Initialize the schedule using the configured report interval.
		ConfigManager.inst();
		PgMenESConfiguration pgmenESConfig = BaseConfigManager.getESConfigurationBean();
		// The frequency is read from the ES configuration bean and measured in minutes. A value of
		// 5 runs every 5 minutes, starting without delay.
		returnSched.setFrequency(pgmenESConfig.getReportInterval());

		// The interval unit is always minutes.
		returnSched.setUnit(TimeUnit.Minutes);

		returnSched.setInitialDelay(0);

		return returnSched;
	}

	/**
	 * Removes the target service event policy from the policy manager.
	 * 
	 * @param serviceName
	 * @throws PgMenException
	 */

	public static void removePerfDataPolicy(String serviceName) throws PgMenException {

		// The argument is the API id used as lookup key. A missing policy is only logged as a
		// warning, so removing twice does not throw.
		IPolicyInfo policyInfo = lookupPolicyInfo(serviceName);
		if (policyInfo == null) {

			LOG_RES.logger().warn("0206.0005", new Object[] { serviceName });
		} else {
			PgMenFactory.getRegistry().unregisterPolicy(policyInfo);
		}
	}

	private static IPolicyInfo lookupPolicyInfo(String apiId) {
		return PgMenPolicyManager.inst().getPolicyInfo("_CSPerfDataPolicy_", PolicyType.PerformanceData, apiId);
	}

	static IPolicyInfo createPerfDataPolicy(String apiName, String apiId) {
		IPolicyInfo policyInfo;

		// This interval comes from PgMenConfiguration, while the schedule frequency comes from the
		// ES configuration bean. The two are read separately and can differ.
		int alertInterval = PgMenConfiguration.inst().getReportInterval();

		policyInfo = new PerformancePolicyInfo("_CSPerfDataPolicy_", apiId, PolicyType.PerformanceData, alertInterval);
		policyInfo.setApiName(apiName);
		policyInfo.setApiId(apiId);

		// The casts rely on PerformancePolicyInfo being an EventPolicyInfo.
		applyConfigsWithoutConfigurator(policyInfo);

		return policyInfo;
	}

	private static void applyConfigsWithoutConfigurator(IPolicyInfo inInfo) {
		// Create a ES config object to apply to the policy
		DestinationConfig destConfig = new ESConfig();

		// Do not include any payloads
		destConfig.setIncludeRequestPayload(PayloadType.NONE);
		// Request and response bodies and headers are all excluded from what this policy reports.
		destConfig.setIncludeResponsePayload(PayloadType.NONE);
		destConfig.setIncludeRequestHeaders(PayloadType.NONE);
		destConfig.setIncludeResponseHeaders(PayloadType.NONE);
		inInfo.setDestinationConfig(destConfig);
	}

	/**
	 * @return the serviceManager
	 */
	public ServiceManager getServiceManager() {
		// Looked up from the bean registry on each call rather than cached.
		return (ServiceManager) BeanConfigUtil.getInstance().getBean("serviceManager");
	}

}
