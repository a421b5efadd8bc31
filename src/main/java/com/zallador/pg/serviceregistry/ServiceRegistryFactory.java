package com.zallador.pg.serviceregistry;

import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.api.model.alias.ServiceRegistryType;
import com.zallador.pg.config.ConfigProvider;

/**
 * Registry Factory for building the Service Registries
 */
public class ServiceRegistryFactory {
	/**
	 * Factory method for building the required service registry supplied by
	 * provider
	 * 
	 * @param serviceRegistryModel information about the required service registry
	 *                             for building its objects
	 * @return Returns the required service registry object
	 */
	public static IServiceRegistry buildServiceRegistry(ServiceRegistryModel serviceRegistryModel) {
		// The model must not be null. Returns null when the registry type is null or has no case
		// below.
		IServiceRegistry serviceRegistry = null;
		ServiceRegistryType serviceRegistryType = serviceRegistryModel.getServiceRegistryType();
		if (serviceRegistryType == null) {
			return null;
		}
		switch (serviceRegistryType) {
		case SERVICE_CONSUL:
			serviceRegistry = (IServiceRegistry) ConfigProvider.getInstance().getBeanProvider()
					.getBean(IServiceRegistry.SERVICE_CONSUL_REGISTRY_BEAN_NAME);
			// The model is set after the bean lookup, so the returned registry carries the
			// caller's configuration.
			serviceRegistry.setServiceRegistryModel(serviceRegistryModel);
			break;
		case EUREKA:
			serviceRegistry = (IServiceRegistry) ConfigProvider.getInstance().getBeanProvider()
					.getBean(IServiceRegistry.EUREKA_REGISTRY_BEAN_NAME);
			serviceRegistry.setServiceRegistryModel(serviceRegistryModel);
			break;
		default:
			serviceRegistry = null;
		}

		return serviceRegistry;
	}

}
