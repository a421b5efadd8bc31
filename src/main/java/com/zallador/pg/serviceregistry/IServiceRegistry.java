package com.zallador.pg.serviceregistry;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.Endpoints;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishInfo;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishResponse;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryUnpublishResponse;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;

import java.util.List;

/**
 * Contract for one service registry backend. The Consul and Eureka implementations are obtained by
 * the bean names declared here.
 */
public interface IServiceRegistry {

	/**
	 * ServiceRegistryFactory looks these names up in the bean provider. They must match the
	 * registered bean definitions, or the lookup does not yield a registry of the expected type.
	 */
	public static final String SERVICE_CONSUL_REGISTRY_BEAN_NAME = "serviceConsul";
	/**
	 * Bean name resolved when the model's registry type is EUREKA.
	 */
	public static final String EUREKA_REGISTRY_BEAN_NAME = "eureka";

	/**
	 * Returns list of discovered endpoints given base url
	 * 
	 * @param baseEndpoint - base endpoint address of service registry to
	 *                     discover
	 * @return list of endpoints discovered
	 */
	List<String> discoverEndpoint(BaseEndpoint baseEndpoint) throws Exception;

	/**
	 * Registers the endpoints in the API Gateway instance to the configured
	 * Service Registry in the API Gateway.
	 * 
	 * @param api                         - API Gateway API for the endpoints that
	 *                                    are to be published.
	 * @param serviceRegistryPublishInfo  - Information send in the request in JSON
	 *                                    format containing all the details
	 *                                    required for publishing the API to be
	 *                                    registered.
	 * @param isModifyPublishOperation    - true, if the publish operation is being
	 *                                    performed as part of the native endpoint
	 *                                    modification. false, if the publish
	 *                                    operation is being performed as part of
	 *                                    the service publish operation.
	 * 
	 * @return publish status containing the details of the status of publish
	 *         operation
	 */
	ServiceRegistryPublishResponse registerService(GatewayAPI api,
			ServiceRegistryPublishInfo serviceRegistryPublishInfo, boolean isModifyPublishOperation);

	/**
	 * Un-registers the endpoints, of the API gateway instance, from the configured
	 * Service Registry in the API Gateway.
	 * 
	 * @param api                           - API Gateway API for the endpoints that
	 *                                      are to be unpublished.
	 * @param serviceRegistryPublishInfo    - Information send in the request in
	 *                                      JSON format containing all the details
	 *                                      required for unpublishing the API to be
	 *                                      un-registered.
	 * @param isUnpublishEndpointOperation  - true, if unpublish operation is being
	 *                                      performed on an endpoint whose service
	 *                                      is already published. false, if the
	 *                                      unpublish is being performed on the
	 *                                      parent endpoint.
	 * 
	 * @return unpublish status containing the details of the status of unpublish
	 *         operation
	 */
	ServiceRegistryUnpublishResponse unRegisterService(GatewayAPI api,
			ServiceRegistryPublishInfo serviceRegistryPublishInfo, boolean isUnpublishEndpointOperation);

	/**
	 * Sets the data model for the service registry configuration.
	 * 
	 * @param serviceRegistryModel - serviceRegistryModel details of the published
	 *                             service registry objects from the calling module
	 */
	void setServiceRegistryModel(ServiceRegistryModel serviceRegistryModel);

	/**
	 * Returns the data model that was used to construct this service registry
	 * 
	 * @return the final data model for the service registry configuration
	 */
	ServiceRegistryModel getServiceRegistryModel();

	/**
	 * This method is called to register an endpoint for a given API
	 * 
	 * @param api      The API for which the endpoint has to be registered
	 * @param endpoint The endpoint to be registered
	 * @return exception message, null if endpoint is published successfully
	 * @throws Exception
	 */
	String registerEndpoint(GatewayAPI api, Endpoints endpoint) throws Exception;

	/**
	 * This method is called to deregister an endpoint for a given API
	 * 
	 * @param api      The API for which the endpoint has to be deregistered
	 * @param endpoint The endpoint to be deregistered
	 * @return exception message, null if endpoint is deregistered successfully
	 * @throws Exception
	 */
	String deregisterEndpoint(GatewayAPI api, Endpoints endpoint) throws Exception;
}
