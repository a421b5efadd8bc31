package com.zallador.pg.service;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.exceptions.EffectivePolicyException;

import java.util.Collection;

/**
 * Registered under "runtimeServiceProvider". The deployService overload with oldServiceDefinition
 * declares only Exception, so an EffectivePolicyException still reaches callers but is not named
 * in that signature. activate decides whether the deployed service starts active. undeployService
 * returns the removed Service; registryId there is the API id, and the undeploy flag and
 * policyAction control how far removal goes. getService has two lookups: by name alone, or by name
 * together with ServiceType.
 */
public interface IApiRuntimeManager {

	/**
	 * internal name for Service runtime manager where the instance is registered with spring and
	 *   looked up from external configuration
	 */
	public final static String BEAN_NAME = "runtimeServiceProvider";

	/**
	 * deploy new service.
	 *
	 * @param serviceDefinition The service definition to create Service
	 * @param deploymentType The type of deployment
	 * @param activate    should service be activated if true will active service
	 * @param policyAction Policy action
	 * @return service registered service.
	 * @throws Exception             if generic errors encountered during
	 *                               registration process
	 * @throws EffectivePolicyException If an error is encountered with a policy
	 *
	 */
	public Service deployService(GatewayAPI serviceDefinition, String deploymentType, String registryId, boolean activate, PolicyAction policyAction)
			throws EffectivePolicyException, Exception;

	/**
	 * deploy new service.
	 *
	 * @param serviceDefinition The service definition to create Service
	 * @param oldServiceDefinition The old service definition
	 * @param deploymentType The type of deployment
	 * @param activate    should service be activated if true will active service
	 * @param policyAction Policy action
	 * @return service registered service.
	 * @throws Exception             if generic errors encountered during
	 *                               registration process
	 * @throws EffectivePolicyException If an error is encountered with a policy
	 *
	 */
	public Service deployService(GatewayAPI serviceDefinition, GatewayAPI oldServiceDefinition, String deploymentType, String registryId, boolean activate, PolicyAction policyAction)
			throws Exception;
	/**
	 * returns all registered services
	 * @return service
	 */
	public Collection<Service> getServices();

	/**
	 * returns version of requested service
	 *
	 * @param serviceName required service name
	 * @param serviceType required service type
	 * @return service instance
	 */
	public Service getService(String serviceName, ServiceType serviceType);

	/**
	 * return Service instance by searching through
	 *
	 * @param serviceName name of service
	 * @return service registered service.
	 */
	public Service getService(String serviceName);

	/**
	 * removes a service and returns with removed service
	 *
	 * @param serviceName name of service to be removed
	 * @param serviceType type of the service
	 * @param deploymentType  The type of deployment
	 * @param registryId    apiId of service to be removed
	 * @param resourcePath  resourcePath of service to be removed
	 * @param policyAction      remove configured policies if set to false
	 * @param undeploy      true if undeployment successful
	 * @return Service instance
	 */
	public Service undeployService(String serviceName, ServiceType serviceType, String deploymentType, String registryId, String resourcePath, PolicyAction policyAction,boolean undeploy);
}
