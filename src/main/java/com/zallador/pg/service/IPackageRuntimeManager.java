package com.zallador.pg.service;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.packages.Package;
import com.zallador.apigateway.packages.Plan;
import com.zallador.apigateway.packages.QuotaAccumulator;

import java.util.List;
import java.util.Set;

/**
 * Registered under "packageDeploymentManager". activateSubscription takes the package, plan and
 * application objects, while deActivateSubscription takes plain ids in the order packageId,
 * planId, applId.
 */
public interface IPackageRuntimeManager {

	/**
	 * internal name for package runtime manager where the instance is registered with spring and
	 *   looked up from external configuration
	 */
	public final static String BEAN_NAME = "packageDeploymentManager";

	/**
	 * This create the user package object
	 *
	 * @param pack Package that needs to be deployed
	 * @return true if the update was successful
	 */
	boolean deployPackage(Package pack);

	/**
	 * This method delete the user package object
	 *
	 * @param pack Package that needs to be undeployed
	 * @return true if the update was successful
	 */
	boolean undeployPackage(Package pack);

	/**
	 * This step creates the plan object in the associated policy.
	 *
	 * @param planPackage Package
	 * @param plan        Plan
	 * @param application Application
	 */
	boolean activateSubscription(Package planPackage, Plan plan, Application application);

	/**
	 * This step removes the plan object in the associated policy
	 *
	 * @param applId   application id
	 * @param packageId package id
	 * @param planId    plan id
	 */
	void deActivateSubscription(String packageId, String planId, String applId);

	/**
	 * Takes an API name, not an API id.
	 */
	List<String> getPackages(String apiName);

	/**
	 * Get the current quota usage for this application and plan.
	 *
	 * @param planPackage Package
	 * @param plan        Plan
	 * @param application Application
	 * @return  current quota usage
	 */
	List<QuotaAccumulator> getCurrentUsage(Package planPackage, Plan plan, Application application);

	void removePackagePolicies(Package planPackage, Set<String> policies);

	/**
	 * addedApis and removedApis are sets, so each API appears at most once per call.
	 */
	void updateAPIListInPackageRuntime(Package oldPackage, Set<String> addedApis, Set<String> removedApis);

	/**
	 * The previous package comes first as oldServiceDefinition, then packageRef.
	 */
	void updatePackageRuntime(final Package oldServiceDefinition, final Package packageRef);

	/**
	 * policyAction is a String here, unlike the PolicyAction type used by the service interfaces.
	 */
	void handlePolicyAction(Package planPackage, Plan plan,
			Application application, String policyAction, boolean bool, boolean isUndeployed);

	/**
	 * Overloads add the package's policies either for a set of APIs or for one deployed service.
	 */
	void addPackagePolicies(final Package entity, final Set<String> addedApis);

	void addPackagePolicies(final Package entity, final Service service);

	/**
	 * Counterpart of the service-based addPackagePolicies.
	 */
	void removePackagePolicies(final Package entity, final Service service);

}
