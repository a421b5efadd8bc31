/*
 * Adds or removes per-API performance data policies in the PgMen registry and changes how often
 * they run. exec walks deployAPIS and, depending on addPolicy, either replaces the policy for the
 * configured destination type or removes every known performance data policy of the API. A policy
 * is found by its name, the PerformanceData type and the API id. Each destination type has its own
 * name, enable switch, report interval and destination config, so getPolicyName, isEnabled,
 * getFrequency and getDestinationConfig all branch on the same set of types. flushPerfDataPolicies
 * and restorePerfDataPolicies switch the schedules of all enabled types between the tick interval
 * in seconds and each type's report interval in minutes.
 */
package com.zallador.pg.pgmen.processors;

import static com.zallador.pg.pgmen.policy.config.DestinationConfigType.APIPORTAL;
import static com.zallador.pg.pgmen.policy.config.DestinationConfigType.CUSTOM;
import static com.zallador.pg.pgmen.policy.config.DestinationConfigType.DES;
import static com.zallador.pg.pgmen.policy.config.DestinationConfigType.ELASTICSEARCH;
import static com.zallador.pg.pgmen.policy.config.DestinationConfigType.GATEWAY;
import static com.zallador.pg.pgmen.policy.config.DestinationConfigType.JDBC;
import static com.zallador.pg.pgmen.policy.config.DestinationConfigType.METRICS;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.EventPolicyInfo;
import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.TimeUnit;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.config.CSMetricsConfig;
import com.zallador.pg.pgmen.policy.config.CustomDestinationConfig;
import com.zallador.pg.pgmen.policy.config.DESConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.ESConfig;
import com.zallador.pg.pgmen.policy.config.GatewayConfig;
import com.zallador.pg.pgmen.policy.config.JdbcConfig;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.pgmen.policy.config.PerformancePolicyInfo;
import com.zallador.pg.pgmen.policy.config.PortalConfig;

import java.util.Arrays;
import java.util.Collection;

public class PerformanceDataDeployer extends DCProcessor {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PerformanceDataDeployer.class,
			ILoggerProvider.LoggingFacility.MEN_PROCESSORS);
	protected final static String BUNDLE_NAME = LOG_RES.bundleName();
	protected final static ClassLoader CLASS_LOADER = LOG_RES.loader();

	protected boolean addPolicy = false;
	protected DestinationConfigType destinationType = null;
	/**
	 * Kept only by the collection-only constructor; the other constructors overwrite it through
	 * getPolicyName or with the custom name.
	 */
	protected String policyName = "_PerfDataPolicy_";

	/**
	 * APIs handled by exec, flushPerfDataPolicies and restorePerfDataPolicies; when null, all
	 * three return at once, as after the one- and two-argument constructors.
	 */
	protected Collection<? extends GatewayAPI> deployAPIS;

	private static final String NO_POLICYINFO_MSGKEY = "0206.0005";

	/**
	 * Only the types in this array are visited by flushPerfDataPolicies and
	 * restorePerfDataPolicies.
	 */
	private static final DestinationConfigType[] destinationConfigTypes = {
			GATEWAY,
			JDBC,
			APIPORTAL,
			ELASTICSEARCH,
			DES,
			METRICS,
			CUSTOM
	};

	/**
	 * Set only by the five-argument constructor; it identifies the custom destination and forms
	 * part of the custom policy name.
	 */
	private String destinationId;
	/**
	 * Report interval in minutes, used only for CUSTOM; it is 60 unless the five-argument
	 * constructor sets it.
	 */
	private int destinationInterval = 60;

	public PerformanceDataDeployer(boolean addPolicy) {
		// Delegates with no API collection, so exec does nothing and policies are added only
		// through the public addPerfDataPolicy.
		this(addPolicy, GATEWAY);
	}

	public PerformanceDataDeployer(boolean addPolicy, DestinationConfigType destinationType){
		this(addPolicy, destinationType, null);
	}

	public PerformanceDataDeployer(boolean addPolicy, DestinationConfigType destinationType, Collection<GatewayAPI> allAPIs,
			String destinationId, int destinationInterval) {
		this(addPolicy, destinationType, allAPIs);
		this.destinationId = destinationId;
		// Needed because the three-argument constructor computed the name while destinationId was
		// still null: for destinationId "d1" it gave "_CustomPerfDataPolicy_", and this line
		// replaces it with "_CustomPerfDataPolicy__d1", the name getPolicyName(CUSTOM) and
		// removePerfDataPolicy now use.
		this.policyName = "_CustomPerfDataPolicy__" + destinationId;
		this.destinationInterval = destinationInterval;
	}


	public PerformanceDataDeployer(boolean addPolicy, DestinationConfigType destinationType, Collection<GatewayAPI> allAPIs) {
		this.addPolicy = addPolicy;
		this.destinationType = destinationType;
		this.policyName = getPolicyName(destinationType);
		this.deployAPIS = allAPIs;
	}


	/**
	 * Leaves addPolicy false and destinationType null, so exec removes policies for every given
	 * API, and policyName stays "_PerfDataPolicy_".
	 */
	public PerformanceDataDeployer(Collection<? extends GatewayAPI> apis) {
		this.deployAPIS = apis;
	}


	protected void exec() throws Exception {
		if(deployAPIS == null) return;
		for (GatewayAPI api : deployAPIS) {
			String apiID = api.getId();
			String apiName = api.getApiName();
			String apiVersion = api.getApiVersion();
			// Adding touches only the policy of this deployer's destination type, while removing
			// clears every known performance data policy name of the API.
			if (addPolicy) {
				addPerfDataPolicy(apiName, apiID, apiVersion);
			}else{
				removePerfDataPolicy(apiID);
			}
		}
	}

	public void addPerfDataPolicy(String apiName, String apiID, String apiVersion){
		addPerfDataPolicy(apiName, apiID, apiVersion, destinationType, policyName);
	}

	private void addPerfDataPolicy(String apiName, String apiID, String apiVersion, DestinationConfigType destinationType, String policyName) {
		// No policy is created for a destination whose collection is switched off. CUSTOM always
		// passes this check.
		if(isEnabled(destinationType)){
			addPerfPolicy(apiName, apiID, apiVersion, policyName);
		}
	}

	/**
	 * Sets the execution schedule of the enabled performance data policies to the preconfigured tick interval value.
	 */
	public void flushPerfDataPolicies() {
		if(deployAPIS == null) return;
		// A single schedule is built once and passed to every updatePolicyAction call in the loop.
		// Here the unit is seconds, while restore uses minutes.
		Schedule schedule = createPerfDataSchedule(BaseConfigManager.getConfigurationBean().getTickInterval(), TimeUnit.Seconds);
		deployAPIS.forEach( api -> Arrays.stream(destinationConfigTypes)
				.filter(this::isEnabled)
				.map(destinationConfigType -> lookupPolicyInfo(api.getId(), getPolicyName(destinationConfigType)))
				.forEach(policyInfo -> {
					if (policyInfo == null) {
						LOG_RES.logger().info(NO_POLICYINFO_MSGKEY, api.getId());
					} else {
						PgMenFactory.getRegistry().updatePolicyAction(policyInfo, schedule);
					}
				}));
	}

	/**
	 * Sets the execution schedule of the enabled performance data policies back to their normal frequency.
	 */
	public void restorePerfDataPolicies(){
		if(deployAPIS == null) return;
		deployAPIS.forEach( api -> Arrays.stream(destinationConfigTypes)
				.filter(this::isEnabled)
				.forEach(destinationConfigType -> {
					IPolicyInfo policyInfo = lookupPolicyInfo(api.getId(), getPolicyName(destinationConfigType));
					if (policyInfo == null) {
						LOG_RES.logger().info(NO_POLICYINFO_MSGKEY, api.getId());
					} else {
						// The schedule is built inside the loop, unlike in the flush, because each
						// type has its own report interval.
						Schedule schedule = createPerfDataSchedule(getFrequency(destinationConfigType), TimeUnit.Minutes);
						PgMenFactory.getRegistry().updatePolicyAction(policyInfo, schedule);
					}
				}));
	}


	private void addPerfPolicy(String apiName, String apiID, String apiVersion, String policyName) {
		IPolicyInfo policyInfo = lookupPolicyInfo(apiID, policyName);
		// If the policy already exists, remove it first
		if (policyInfo != null) {
			removePerfDataPolicy(apiID, policyName);
		}
		// Create and activate the policy action.
		policyInfo = createPerfDataPolicy(apiName, apiID, apiVersion);
		int frequency = getFrequency();
		Schedule schedule = createPerfDataSchedule(frequency, TimeUnit.Minutes);
		IPolicyActionRegistry registry = PgMenFactory.getRegistry();
		// The policy is registered first and its action second; removal undoes them in the same
		// order, policy then action.
		registry.registerPolicy(policyInfo);
		registry.registerPolicyAction(policyInfo, schedule);
	}

	private IPolicyInfo createPerfDataPolicy(String apiName, String apiID,  String apiVersion) {
		// The alert interval comes from the general PgMen report interval for every destination
		// type; only the schedule frequency depends on the type.
		int alertInterval = PgMenConfiguration.inst().getReportInterval();
		// Uses the policyName field, which is the same name the public addPerfDataPolicy passes
		// down to addPerfPolicy.
		EventPolicyInfo policyInfo = new PerformancePolicyInfo(policyName, apiID, PolicyType.PerformanceData,
				alertInterval);
		policyInfo.setApiName(apiName);
		policyInfo.setApiId(apiID);
		policyInfo.setApiVersion(apiVersion);

		DestinationConfig dc = getDestinationConfig();

		policyInfo.setDestinationConfig(dc);
		return (IPolicyInfo) policyInfo;
	}
	
	private int getFrequency() {
		return getFrequency(destinationType);
	}

	private int getFrequency(DestinationConfigType destinationType) {
		// 60 is returned for a null destinationType, as left by the collection-only constructor,
		// and for any type not listed below. Callers treat the value as minutes.
		int frequency = 60;
		if (destinationType == GATEWAY){
			frequency = BaseConfigManager.getConfigurationBean().getReportInterval();
		}else if (destinationType == JDBC){
			frequency = ConfigManager.inst().getJdbcConfigurationBean().getReportInterval();
		}else if (destinationType == APIPORTAL){
			frequency = ConfigManager.inst().getPortalConfigurationBean().getReportInterval();
		} else if (destinationType == ELASTICSEARCH) {
			frequency = BaseConfigManager.getESConfigurationBean().getReportInterval();
		} else if (destinationType == DES) {
			frequency = ConfigManager.inst().getDESConfigurationBean().getReportInterval();
		} else if (destinationType == METRICS) {
			frequency = ConfigManager.inst().getCSConfigurationBean().getReportInterval();
		} else if (destinationType == CUSTOM) {
			frequency = destinationInterval;
		}
		return frequency;
	}

	private String getPolicyName(DestinationConfigType destinationType) {
		switch (destinationType){
			case GATEWAY:
				return "_PerfDataPolicy_";
			case JDBC:
				return "_JdbcPerfDataPolicy_";
			case APIPORTAL:
				return "_PortalPerfDataPolicy_";
			case ELASTICSEARCH:
				return "_ESPerfDataPolicy_";
			case DES:
				return "_DESPerfDataPolicy_";	
			case METRICS:
				return "_CSPerfDataPolicy_";	
			case CUSTOM:
				// A null destinationId gives "_CustomPerfDataPolicy_". Otherwise a second
				// underscore separates the id, so "d1" yields "_CustomPerfDataPolicy__d1".
				return "_CustomPerfDataPolicy_" + (destinationId == null ? "" : "_" + destinationId);	
			default:
				// Reached for a type not listed above, and falls back to the current name.
				return policyName;
		}
	}

	private boolean isEnabled(DestinationConfigType destinationType) {
		if (destinationType == GATEWAY){
			return PgMenConfiguration.inst().isPdCollectionEnabled();
		}else if (destinationType == JDBC){
			return ConfigManager.inst().getJdbcConfigurationBean().isPdCollectionEnabled();
		}else if (destinationType == APIPORTAL){
			return ConfigManager.inst().getPortalConfigurationBean().isPdCollectionEnabled();
		} else if (destinationType == ELASTICSEARCH) {
			return BaseConfigManager.getESConfigurationBean().isPdCollectionEnabled();
		} else if (destinationType == DES) {
			return ConfigManager.inst().getDESConfigurationBean().isPdCollectionEnabled();
		} else if (destinationType == METRICS) {
			return ConfigManager.inst().getCSConfigurationBean().isPdCollectionEnabled();
		} else if (destinationType == CUSTOM) {
			// Custom destinations have no configuration switch here, so they always count as
			// enabled and are always visited by flush and restore.
			return true;	
		}
		// Null or unlisted types count as disabled, so addPerfDataPolicy adds nothing for them.
		return false;
	}

	private DestinationConfig getDestinationConfig() {
		DestinationConfig dc = null;
		if (destinationType == GATEWAY){
			dc = new GatewayConfig();
		}else if (destinationType == JDBC){
			dc = new JdbcConfig();
		}else if (destinationType == APIPORTAL){
			dc = new PortalConfig();
		} else if (destinationType == ELASTICSEARCH) {
			dc = new ESConfig();
		} else if (destinationType == DES) {
			dc = new DESConfig();
		} else if (destinationType == METRICS) {
			dc = new CSMetricsConfig();
		} else if (destinationType == CUSTOM) {
			// The custom destination config receives destinationId as its only entry.
			dc = new CustomDestinationConfig(new String[] {destinationId});
		}
		// dc stays null for a null or unlisted type, and the policy then gets a null destination
		// config. Otherwise payload and header capture are all set to NONE.
		if(dc != null){
			dc.setIncludeRequestPayload(PayloadType.NONE);
			dc.setIncludeResponsePayload(PayloadType.NONE);
			dc.setIncludeRequestHeaders(PayloadType.NONE);
			dc.setIncludeResponseHeaders(PayloadType.NONE);
		}
		return dc;
	}

	private Schedule createPerfDataSchedule(int frequency, TimeUnit timeUnit) {
		Schedule returnSched = new Schedule();
		returnSched.setFrequency(frequency);
		returnSched.setUnit(timeUnit);
		returnSched.setInitialDelay(0);
		return returnSched;
	}

	/**
	 * Removes the current policy and every known per-destination performance data policy of the API.
	 */
	private void removePerfDataPolicy(String apiID) {
			// policyName may equal one of the fixed names below. In that case the second lookup
			// finds nothing and logs the message key again.
			removePerfDataPolicy(apiID, policyName);
			removePerfDataPolicy(apiID, "_PerfDataPolicy_");
			removePerfDataPolicy(apiID, "_JdbcPerfDataPolicy_");
			removePerfDataPolicy(apiID, "_PortalPerfDataPolicy_");
			removePerfDataPolicy(apiID, "_ESPerfDataPolicy_");
			removePerfDataPolicy(apiID, "_DESPerfDataPolicy_");
			removePerfDataPolicy(apiID, "_CSPerfDataPolicy_");
			// Only this deployer's custom name is removed; custom policies with other destination
			// ids stay registered.
			if(destinationId != null){
				removePerfDataPolicy(apiID, "_CustomPerfDataPolicy__" + destinationId);
			}

	}


	private void removePerfDataPolicy(String apiID, String policyName) {
		IPolicyInfo policyInfo = lookupPolicyInfo(apiID, policyName);
		// A missing policy is logged at info level and skipped, so removing names an API never had
		// raises no error.
		if (policyInfo == null) {
			LOG_RES.logger().info(NO_POLICYINFO_MSGKEY, apiID);
		} else {
			PgMenFactory.getRegistry().unregisterPolicy(policyInfo);
			// The action is unregistered after the policy itself, with a null schedule argument.
			PgMenFactory.getRegistry().unregisterPolicyAction(policyInfo, null);
		}
	}

	private IPolicyInfo lookupPolicyInfo(String apiID, String policyName) {
		// The lookup key is the name, the PerformanceData type and the API id, so the same policy
		// name can exist once for each API.
		return PgMenPolicyManager.inst().getPolicyInfo(policyName, PolicyType.PerformanceData, apiID);
	}

}
