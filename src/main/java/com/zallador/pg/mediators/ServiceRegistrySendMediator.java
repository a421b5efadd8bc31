/*
 * Rewrites the mediator's endpoint for each message and then sends it. It first builds a registry
 * client for each config's registry model and asks that client for the backend address. It then
 * puts the first discovered address into the config's native resource path and writes the result
 * into the endpoint. For a failover endpoint, each child is matched to a config by the child's
 * original address, which nativeChildAddressMap caches. Otherwise the first config drives the
 * single endpoint. The send itself is left to SendMediator, and mediate is synchronized, so calls
 * on one instance run one at a time while they rewrite the shared endpoint objects and that cache.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.ServiceRegistryMediatorConfig;
import com.zallador.pg.config.endpoints.DelegatorEndpoint;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.serviceregistry.IServiceRegistry;
import com.zallador.pg.serviceregistry.ServiceRegistryFactory;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.endpoints.AbstractEndpoint;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.mediators.builtin.SendMediator;

/**
 * Resolves backend addresses through service registries, rewrites the configured endpoints with
 * them, and then sends as a normal SendMediator.
 */
public class ServiceRegistrySendMediator extends SendMediator {

	/**
	 * Stays null when the constructor gets null, and mediate then returns false on every call.
	 */
	private final List<ServiceRegistryMediatorConfig> serviceRegistryMediatorConfigList;

	/**
	 * Holds each child endpoint's address as it was when first seen. mediate later overwrites the
	 * child's address with the discovered one. Without this cache, the next call would match the
	 * rewritten address against native paths and find no config.
	 */
	private final Map<Endpoint, String> nativeChildAddressMap = new ConcurrentHashMap<>();

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ServiceRegistrySendMediator.class,ILoggerProvider.LoggingFacility.ROUTING);

	/**
	 * False until setResolveVariables(true). When true, every mediate call resolves "${"
	 * placeholders in registry endpoints against that message.
	 */
	private boolean resolveVariables;

	public ServiceRegistrySendMediator(List<ServiceRegistryMediatorConfig> serviceRegistryMediatorConfigList) {
		if(serviceRegistryMediatorConfigList == null){
			this.serviceRegistryMediatorConfigList = null;
		}else {
			// A shallow copy, so the config objects are shared with the caller.
			this.serviceRegistryMediatorConfigList = new ArrayList<>(serviceRegistryMediatorConfigList);
		}
	}

	/**
	 * Returns true only after SendMediator has run. Any exception in the resolution or the send,
	 * including a failed endpoint cast, is rethrown wrapped in a SynapseException.
	 */
	@Override
	public synchronized boolean mediate(MessageContext mc) {
		LOG_RES.logger().debugString(() -> "Service Registry Mediation started");
		try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(ServiceRegistrySendMediator.class.getSimpleName())) {

			if(mc == null){
				LOG_RES.logger().debugString(() -> "MessageContext is null");
				// Returning false stops mediation when there is no context or no configuration.
				return false;
			} else if (CollectionUtils.eitherNullOrEmpty(serviceRegistryMediatorConfigList)) {
				LOG_RES.logger().debugString(() -> "Service registry mediator configuration is empty");
				return false;
			}

			// With resolution off, the stored configs are used directly; the discovered final
			// endpoints are kept per call in finalEndpointMap.
			List<ServiceRegistryMediatorConfig> resolvedServiceRegistryMediatorConfigList = resolveVariables? getResolvedConfigList(mc): serviceRegistryMediatorConfigList;

			// Keyed by native resource path, so two configs with the same path leave only the
			// later one here.
			HashMap<String, ServiceRegistryMediatorConfig> svcRegEndpointMap = new HashMap<>();
			// Lookups go by object identity. A config must therefore be the same instance taken
			// from the resolved list, whatever its equals method does.
			Map<ServiceRegistryMediatorConfig, String> finalEndpointMap = new IdentityHashMap<>();

			try {
				for (ServiceRegistryMediatorConfig serviceRegistryMediatorConfig : resolvedServiceRegistryMediatorConfigList) {

					ServiceRegistryModel serviceRegistryModel = serviceRegistryMediatorConfig.getServiceRegistryModel();
					if (serviceRegistryModel != null) {
						IServiceRegistry serviceRegistry = ServiceRegistryFactory.buildServiceRegistry(serviceRegistryModel);

						if (serviceRegistry == null) {
							LOG_RES.logger().debugString(() -> "Unable to create ServiceRegistry object for Service Registry Type : " + serviceRegistryModel.getServiceRegistryType());
							// If any registry cannot be built, the whole mediation returns false,
							// even when other configs have already resolved.
							return false;
						}
						String svcRegEndpoint = serviceRegistryMediatorConfig.getAbsoluteSvcRegEndpoint();

						// A config with a null or empty registry endpoint is skipped, with no
						// discovery and no log.
						if (svcRegEndpoint != null && !svcRegEndpoint.isEmpty()) {
							DelegatorEndpoint endpoint = new DelegatorEndpoint();
							endpoint.getAliasValuesMap().put(svcRegEndpoint, svcRegEndpoint);
							endpoint.setHttpMethod(serviceRegistryModel.getDiscoveryInfo().getHttpMethod());
							// Only the first discovered endpoint is used below.
							List<String> serviceEndpoint = serviceRegistry.discoverEndpoint(endpoint);

							LOG_RES.logger().debugString(() -> "Endpoints returned from service registry : " + serviceEndpoint.toString());

							if (CollectionUtils.eitherNullOrEmpty(serviceEndpoint)) {
								LOG_RES.logger().debugString(() -> "Unable to retrieve endpoint from service registry for Service Registry " + serviceRegistryModel.getName());
							} else {
								String finalEndpoint = serviceRegistryMediatorConfig.getNativeSvcResourcePath();
								finalEndpoint = finalEndpoint.replace("${" + serviceRegistryModel.getName() + "}", serviceEndpoint.get(0));
								finalEndpointMap.put(serviceRegistryMediatorConfig, finalEndpoint);
								// The key is the unresolved native path, which is compared with
								// each child endpoint's address further down.
								svcRegEndpointMap.put(serviceRegistryMediatorConfig.getNativeSvcResourcePath(), serviceRegistryMediatorConfig);
							}
						}
					}
				}

				// Nothing was discovered, so the endpoints are left unchanged and the send is
				// skipped.
				if (svcRegEndpointMap.isEmpty()) {
					return false;
				}
				// Assumes the configured endpoint is an AbstractEndpoint. Each child is later
				// assumed to be a DelegatorEndpoint.
				AbstractEndpoint abstractEndpoint = (AbstractEndpoint) getEndpoint();

				List<Endpoint> children = abstractEndpoint.getChildren();
				if (children != null && !children.isEmpty()) {
					for (Endpoint endpoint : children) {
						// For failover use case
						DelegatorEndpoint delegatorEndpoint = (DelegatorEndpoint) endpoint;
						// The first call stores the definition's address. Later calls read the
						// stored value, even after the address below has been replaced.
						String nativeAddress = nativeChildAddressMap.computeIfAbsent(endpoint, e -> delegatorEndpoint.getDefinition().getAddress());
						ServiceRegistryMediatorConfig serviceRegistryMediatorConfig = svcRegEndpointMap.get(nativeAddress);
						if (serviceRegistryMediatorConfig == null) {
							continue;
						}
						String finalEndpoint = finalEndpointMap.get(serviceRegistryMediatorConfig);
						// A child whose final endpoint lacks "://" keeps its current address and
						// transport. Unlike the single-endpoint branch, no downtime error is
						// raised.
						if (!StringUtils.isEmpty(finalEndpoint) && finalEndpoint.indexOf("://") != -1) {
							String transport = finalEndpoint.substring(0, finalEndpoint.indexOf("://"));
							delegatorEndpoint.getDefinition().setAddress(finalEndpoint);
							delegatorEndpoint.setTransport(transport.toLowerCase());
							// The alias map is cleared so it holds only the new address, dropping
							// the alias set at configuration time.
							delegatorEndpoint.getAliasValuesMap().clear();
							delegatorEndpoint.getAliasValuesMap().put(finalEndpoint, finalEndpoint);
						}
					}
				} else {
					// Single endpoint without children
					ServiceRegistryMediatorConfig serviceRegistryMediatorConfig = resolvedServiceRegistryMediatorConfigList.get(0);
					// Only the first config is used here, even if discovery succeeded for a
					// different one. When the first config has no discovered endpoint, its stored
					// final endpoint is used, and if that is null the endpoint is left as
					// configured.
					String finalEndpoint = finalEndpointMap.getOrDefault(serviceRegistryMediatorConfig, serviceRegistryMediatorConfig.getFinalEndpoint());
					DelegatorEndpoint delegatorEndpoint = (DelegatorEndpoint) getEndpoint();
					if (finalEndpoint != null) {
						delegatorEndpoint.getDefinition().setAddress(finalEndpoint);
						delegatorEndpoint.getAliasValuesMap().clear();
						delegatorEndpoint.getAliasValuesMap().put(finalEndpoint, finalEndpoint);

						// An address without "://" raises a downtime error instead of sending.
						if (finalEndpoint.indexOf("://") == -1) {
							BaseUtils.throwDowntimeException(mc, LOG_RES);
						} else {
							String transport = finalEndpoint.substring(0, finalEndpoint.indexOf("://"));
							delegatorEndpoint.setTransport(transport.toLowerCase());
						}
					}
				}
				// The return value of SendMediator is not used; this method reports true once the
				// send has run.
				super.mediate(mc);
			} catch (Exception e) {
				// Logs the finish message before the exception is rethrown, as the normal path
				// does after the send.
				LOG_RES.logger().debugString(() -> "Service Registry Mediation finished");
				throw new SynapseException(e);
			}
			LOG_RES.logger().debugString(() -> "Service Registry Mediation finished");
			return true;
		}
	}

	/**
	 * Only configs whose registry endpoint contains "${" are copied with the resolved value. All
	 * other configs are passed through as the same instances.
	 */
	private List<ServiceRegistryMediatorConfig> getResolvedConfigList(MessageContext synCtx) {
		// Variables are built from this message, so resolved values differ between messages.
		Variables variables = VariableFactory.createVariables(synCtx);
		List<ServiceRegistryMediatorConfig> resolvedServiceRegistryMediatorConfigList = new ArrayList<>();
		for(ServiceRegistryMediatorConfig config : serviceRegistryMediatorConfigList){
			boolean shldResolve = false;
			String absoluteSvcRegEndpoint = config.getAbsoluteSvcRegEndpoint();
			// The registry endpoint must be non-null here, because contains is called on it
			// directly.
			if(absoluteSvcRegEndpoint.contains("${")){
				absoluteSvcRegEndpoint = variables.resolveVariable(absoluteSvcRegEndpoint);
				shldResolve = true;
			}
			if(shldResolve) {
				// A new config is built so the stored config is not changed by one message's
				// values. The model, password handle and paths are shared by reference.
				ServiceRegistryMediatorConfig resolvedConfig = new ServiceRegistryMediatorConfig();
				resolvedConfig.setAbsoluteSvcRegEndpoint(absoluteSvcRegEndpoint);
				resolvedConfig.setBasicAuthPwdHandle(config.getBasicAuthPwdHandle());
				resolvedConfig.setFinalEndpoint(config.getFinalEndpoint());
				resolvedConfig.setNativeSvcResourcePath(config.getNativeSvcResourcePath());
				resolvedConfig.setServiceRegistryModel(config.getServiceRegistryModel());
				resolvedServiceRegistryMediatorConfigList.add(resolvedConfig);
			}else{
				resolvedServiceRegistryMediatorConfigList.add(config);
			}
		}
		return resolvedServiceRegistryMediatorConfigList;
	}

	/**
	 * Takes effect on the next mediate call, which chooses between resolved copies and the stored
	 * configs.
	 */
	public void setResolveVariables(boolean resolveVariables) {
		this.resolveVariables = resolveVariables;
	}
}
