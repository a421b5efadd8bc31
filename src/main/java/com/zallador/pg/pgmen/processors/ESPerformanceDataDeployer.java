/*
 * Walks every service known to the service-manager bean and, depending on the flag fixed at
 * construction, either registers or removes one performance-data policy per service. Each policy
 * has the fixed name "_ESPerfDataPolicy_", the PerformanceData type and the service name, and that
 * same triple is used to look it up, so add and remove find the same policy. An added policy gets
 * an ESConfig destination with no payloads. It also gets scheduled actions that fire at the ES
 * report interval in minutes. The actions are attached either to each collection key of the
 * service or to the service name.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.config.IPGServiceDeployer;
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
import com.zallador.pg.pgmen.events.es.ESClientAdapter;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.ESConfig;
import com.zallador.pg.pgmen.policy.config.PayloadType;
import com.zallador.pg.pgmen.policy.config.PerformancePolicyInfo;
import com.zallador.pg.pgmen.policy.config.PolicyInfo;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.ConfigUtil;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Set;

public class ESPerformanceDataDeployer extends DCProcessor {
	protected static final PGLoggingResources		LOG_RES = new PGLoggingResources(ESPerformanceDataDeployer.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
	protected final String	BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	
	protected boolean _addPolicy = false;
	protected IPGServiceDeployer _serviceDeployer = null;
	
	/**
	 * The flag decides the mode for every later exec run: true adds a policy per service, false
	 * removes it.
	 */
	public ESPerformanceDataDeployer(IPGServiceDeployer serviceDeployer, boolean addPolicy) {
		_addPolicy = addPolicy;
		_serviceDeployer = serviceDeployer;
	}
	
	@Override
	protected void exec() throws Exception {
		Service service = null;
		String name = null
		     ,displayName = null
		     ,version = null
		     ,key = null;
		
		// Each name from the enumeration is resolved again through getServiceManager(), which
		// fetches the bean anew on every call; the name, display name, version and key read here
		// feed only the add path.
		Enumeration<String> serviceNames = getServiceManager().names();
		while(serviceNames.hasMoreElements()){
			service = getServiceManager().get(serviceNames.nextElement());
			name = service.getName();
			displayName = service.getDisplayName();
			version = service.getDisplayVersion();
			key = service.getServiceKey();
			
			if(_addPolicy)
				//Create Policy and add to the collection for the Endpoint
				addPerfDataPolicy(name, key, service.getDefaultPolicyScope(), displayName, version);
			else
				removePerfDataPolicy(name);
		}
	}
	
	
	//Creates a default Policy for each endpoint to capture Runtime Perf Metric
	// on a regular interval
	public static void addPerfDataPolicy(String serviceName,
			String serviceKey, PolicyScope scope,
			String serviceDisplayName, String serviceVersion) throws PgMenException {
		// An existing policy for this service is left untouched, with no new actions, so running
		// the deployer twice does not create duplicates.
		IPolicyInfo policyInfo = lookupPolicyInfo(serviceName);
		
		if(policyInfo == null){
			policyInfo = createPerfDataPolicy(serviceName, serviceKey, serviceDisplayName, serviceVersion);
			
			PgMenFactory.getRegistry().registerPolicy(policyInfo);
			
			Schedule schedule = createPerfDataSchedule();
			
			// With CollectionKey scope, one action is registered per collection key of the
			// service, each with its own Schedule, and keys that already have a matching
			// PerformanceData action in the interval cache are skipped. If the service has no
			// keys, the policy stays registered with no action. Any other scope attaches a single
			// action under the service name, using the first schedule.
			if(PolicyScope.CollectionKey == scope){
				Set<String> svcCollKeys = lookupServiceCollectionKeys(serviceName);
				for(String nextCollKey : svcCollKeys){
					if(notAlreadyRegistered(serviceName, nextCollKey)){
						schedule = createPerfDataSchedule();
						PgMenFactory.getRegistry().registerPolicyAction(policyInfo, schedule, nextCollKey);
					}
				}
			}
			else{
				PgMenFactory.getRegistry().registerPolicyAction(policyInfo, schedule, serviceName);
			}
		}
	}

	/**
	 * Scans every action in the interval notification cache and returns false as soon as any one
	 * matches. For example, service "A" with key "k1" is reported as registered if some
	 * PerformanceData action carries both "A" and "k1".
	 */
	private static boolean notAlreadyRegistered(String inSvcName, String inCollKey) {
		boolean actionRegistered = false;
		Collection<PolicyAction> allActions = registeredPolicyActions();
		
		for(PolicyAction nextAction : allActions){
			if(isMatchingPerfDataPolicy(inSvcName, inCollKey, nextAction)){
				actionRegistered = true;
			}
		}
		
		return (actionRegistered == false);
	}

	/**
	 * Reads the actions from the interval notification cache, so the check sees what that cache
	 * currently holds.
	 */
	private static Collection<PolicyAction> registeredPolicyActions() {
		IntervalNotificationCache cache = CacheManager.inst().getIntervalNotificationCache();
		return cache.getPolicyActions();
	}

	/**
	 * All three must agree: the policy type must be PerformanceData, and the service name and
	 * collection key must be equal. inSvcName and inCollKey are dereferenced, so they must be
	 * non-null.
	 */
	private static boolean isMatchingPerfDataPolicy(String inSvcName,
			String inCollKey, PolicyAction inAction) {
		return (inAction.getPolicyType() == PolicyType.PerformanceData
				&& inSvcName.equals(inAction.getServiceName())
				&& inCollKey.equals(inAction.getCollectionKey()) );
	}

	/**
	 * The frequency comes from the ES client's report interval, counted in minutes, with no
	 * initial delay. For example, a report interval of 5 fires every 5 minutes starting at once.
	 */
	private static Schedule createPerfDataSchedule() {
		Schedule returnSched = new Schedule();
		ESClientAdapter pgmenEsConfig = ConfigManager.inst().getEsConfigurationBean();
		returnSched.setFrequency(pgmenEsConfig.getReportInterval());
		returnSched.setUnit(TimeUnit.Minutes);
		returnSched.setInitialDelay(0);
		
		return returnSched;
	}
	
	/**
	 * Removes the performance data policy of the given service.
	 * @param serviceName the service whose policy is removed
	 * @throws PgMenException if unregistering fails
	 */
	public static void removePerfDataPolicy(String serviceName)throws PgMenException{
		// Uses the same lookup as the add path, so only a policy created under the fixed name and
		// this service is removed; a missing one is only logged as a warning.
		IPolicyInfo policyInfo = lookupPolicyInfo(serviceName);
		
		if(policyInfo == null) {
			LOG_RES.logger().warn("0206.0005", new Object[]{serviceName});
		}
		else{		
			PgMenFactory.getRegistry().unregisterPolicy(policyInfo);
			// Actions are unregistered once per collection key currently known for the service,
			// and once under the service name.
			Set<String> svcCollKeys = lookupServiceCollectionKeys(serviceName);
	
			for(String nextCollKey : svcCollKeys){
				PgMenFactory.getRegistry().unregisterPolicyAction(policyInfo, nextCollKey);
			}
			PgMenFactory.getRegistry().unregisterPolicyAction(policyInfo, serviceName);
		}
	}
	
	/**
	 * The triple of fixed name, PerformanceData type and service name identifies the deployer's
	 * policy, and it must stay in step with createPerfDataPolicy.
	 */
	private static IPolicyInfo lookupPolicyInfo(String serviceName) {
		return PgMenPolicyManager.inst().getPolicyInfo("_ESPerfDataPolicy_", PolicyType.PerformanceData, serviceName);
	}		
	
	private static Set<String> lookupServiceCollectionKeys(final String serviceName){
		ICollectionKeysRegistry reg = getRegistry();
		return reg.keysForService(serviceName);
	}
	
	/**
	 * The registry is fetched from the configuration beans on every call and cast to
	 * ICollectionKeysRegistry.
	 */
	private static ICollectionKeysRegistry getRegistry(){
		return (ICollectionKeysRegistry) ConfigUtil.getInstance().getBean("collectionKeysRegistry");
	}
	
	/**
	 * Builds the policy under the same fixed name and type that lookupPolicyInfo searches for,
	 * then copies the service identity onto it.
	 */
	private static IPolicyInfo createPerfDataPolicy(String serviceName,
			String serviceKey, String serviceDisplayName,
			String serviceVersion) {
		PolicyInfo policyInfo = new PerformancePolicyInfo( "_ESPerfDataPolicy_", serviceName, PolicyType.PerformanceData);
		policyInfo.setServiceKey(serviceKey);
		policyInfo.setServiceDisplayName(serviceDisplayName);
		policyInfo.setServiceVersion(serviceVersion);
		
		applyConfigsWithoutConfigurator(policyInfo);
		
		return policyInfo;
	}
	
	/**
	 * Sets the destination directly rather than through a configurator: an ESConfig with no
	 * request or response payloads.
	 */
	private static void applyConfigsWithoutConfigurator(PolicyInfo inInfo){
		DestinationConfig destConfig = new ESConfig();
		// Request and response payloads are not included
		destConfig.setIncludeRequest(PayloadType.NONE);
		destConfig.setIncludeResponse(PayloadType.NONE);
		inInfo.setDestinationConfig(destConfig);
	}
	
	/**
	 * Fetches the "serviceManager" bean on every call instead of caching it.
	 */
	public ServiceManager getServiceManager(){
		return ((ServiceManager)ConfigUtil.getInstance().getBean("serviceManager"));
	}
		
}
