package com.zallador.pg.serviceregistry;

import java.util.List;

/**
 * Keeps the set of configured service registries, each identified by a unique alias.
 */
public interface IServiceRegistryManager {
	/**
	 * Name under which the manager implementation is registered and looked up as a bean.
	 */
	public static final String BEAN_NAME = "serviceRegistryManager";

	/**
	 * Creates a Service Registry.
	 * 
	 * @param serviceRegistry - Service Registry to be created.
	 * @throws Exception
	 */
	void createServiceRegistry(IServiceRegistry serviceRegistry) throws Exception;

	/**
	 * Updates an existing Service Registry.
	 * 
	 * @param serviceRegistry - Service Registry to be updated.
	 * @throws Exception
	 */
	void updateServiceRegistry(IServiceRegistry serviceRegistry) throws Exception;

	/**
	 * Returns Service Registry for given alias. If there is no Service Registry
	 * defined with the alias provided, it returns null.
	 * 
	 * @param alias - unique alias of the Service Registry
	 * @return Service Registry
	 * @throws Exception
	 */
	IServiceRegistry getServiceRegistry(String alias) throws Exception;

	/**
	 * Deletes Service Registry for given alias. If there is no Service Registry
	 * defined with the alias provided, then NOOP.
	 * 
	 * @param alias - unique alias of the Service Registry
	 * @throws Exception
	 */
	void deleteServiceRegistry(String alias) throws Exception;

	/**
	 * Returns all the Service Registries.
	 * 
	 * @return List of all Service Registries or an empty list
	 * @throws Exception
	 */
	List<IServiceRegistry> getAllServiceRegistries() throws Exception;

}
