package com.zallador.pg.service;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.dispatch.ServicePathTree;
import com.zallador.pg.exceptions.EffectivePolicyException;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

/**
 * Internal interface to manage the services which are running on gateway
 */
public interface ServiceManager {

	/**
	 * Adds the APIProxy to the service store.
	 *
	 * @param service Service to be added
	 */
	void add(Service service);

	/**
	 * returns service instance by matching URLs.
	 *
	 * @param url url of service
	 * @return service instance.
	 */
	Service getByUrl(String url);

	/**
	 * Returns Service instance by matching full service name
	 *
	 * @param serviceName service name looking for
	 * @return service instance
	 */
	Service get(String serviceName);

	/**
	 * returns services
	 *
	 * @return collection services
	 */
	Collection<Service> getServices();

	/**
	 * validate service with the specified name
	 *
	 * @param serviceName service name to be found
	 * @return true if contains with service name
	 */
	boolean contains(String serviceName);

	/**
	 * removes specified service.
	 *
	 * @param apiId    service name to be removed
	 * @param apiVersion api version from the context
	 * @param path     Path of the service
	 */
	Service remove(String apiId, String apiVersion, String path);

	/**
	 * Removes the service from the Trie
	 * @param service Service
	 * @param apiId apiId
	 * @param apiVersion API version
	 * @param resourceSelector Resource selector
	 */
	void removeFromTrie(Service service, String apiId, String apiVersion, String resourceSelector);

	/**
	 * Removes the service from the Trie
	 * @param service Service
	 * @param apiId apiId
	 * @param apiVersion API version
	 */
	void removeFromTrie(Service service, String apiId, String apiVersion);

	/**
	 * Checks if the store can handle this route
	 * @param service Service to be checked
	 * @return : true if it can be handled by the store
	 */
	boolean canHandle(Service service);

	/**
	 * lists all service names available
	 *
	 * @return names
	 */
	Enumeration<String> names();

	/**
	 * returns the total of services available
	 *
	 * @return service size
	 */
	int size();

	/**
	 * The path tree held by this store. The removeFromTrie methods remove a service's entries from
	 * it, with or without a resource selector.
	 */
	ServicePathTree getServiceTree();

	/**
	 * Actual handling for service and all other policy contained within service
	 *
	 * @param service   GatewayAPI proxy (representation of a service)
	 * @param serviceDef service def
	 * @throws EffectivePolicyException throws {@link EffectivePolicyException}
	 */
	void handlePolicyEnforcementsAssociation(Service service, GatewayAPI serviceDef) throws EffectivePolicyException;

	/**
	 * To disassociate policy enforcements for a service
	 *
	 * @param service          APIProxy object
	 * @param gatewayApiObject GatewayAPI service
	 * @throws EffectivePolicyException throws {@link EffectivePolicyException}
	 */
	void handlePolicyEnforcementsDisassociation(Service service, GatewayAPI gatewayApiObject) throws EffectivePolicyException;

	/**
	 * Overload taking the effective policy actions explicitly. The two-argument form receives no
	 * such list.
	 */
	void handlePolicyEnforcementsDisassociation(Service service, GatewayAPI gatewayApiObject,
			List<PolicyAction> effectivePolicyActions) throws EffectivePolicyException;

}
