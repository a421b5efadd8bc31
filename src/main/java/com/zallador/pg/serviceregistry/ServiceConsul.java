/*
 * Talks to a Consul registry: discovery reads the address and port of each service entry in the
 * JSON reply, and the overridden hooks of AbstractServiceRegistry build, serialize and address the
 * payloads for publishing and unpublishing gateway endpoints. Publishing uses an empty path
 * parameter, while unpublishing is addressed by the service id stored in the payload. Raw
 * responses and the resulting endpoint lists are logged at debug level.
 */
package com.zallador.pg.serviceregistry;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.Endpoints;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceConsulPublishPayload;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishPayload;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.rest.RestMessageContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the consul Service Registry
 *
 */
public class ServiceConsul extends AbstractServiceRegistry {
	
	/**
	 * Logger shared by all instances and bound to the service management facility. Its debugString
	 * calls take lambdas that capture response and endpointList, so both must stay effectively
	 * final.
	 */
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ServiceConsul.class,
																															ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	@Override
	public List<String> discoverEndpoint(BaseEndpoint endpoint) throws Exception {
		RestMessageContext restMessageContext = new RestMessageContext();
		restMessageContext.setProperty("externalCallType", "SERVICE_REGISTRY_CALL");
		List<String> endpointList = new ArrayList<>();
		String response = validateAndSendRequest(restMessageContext, endpoint, transportManager);
		LOG_RES.logger().debugString(() -> "discoverEndpoint: Consul service data:\n" + response);
		if (response != null && !response.isEmpty()) {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode jsonNode = objectMapper.readTree(response);
			// Iterating the root visits array elements, or field values if the reply is an object;
			// entries that are not objects have no ServiceAddress and are skipped.
			Iterator<JsonNode> jsonNodeIterator = jsonNode.iterator();
			while (jsonNodeIterator.hasNext()) {
				JsonNode child = jsonNodeIterator.next();
				if (child == null) {
					continue;
				}
				JsonNode serviceAddressNode = child.get("ServiceAddress");
				if (serviceAddressNode == null || serviceAddressNode.textValue() == null
						|| serviceAddressNode.textValue().isEmpty()) {
					continue;
				}
				JsonNode servicePort = child.get("ServicePort");
				if (servicePort == null) {
					continue;
				}

				// intValue() yields 0 for a port node that is not numeric.
				endpointList.add(serviceAddressNode.textValue() + ":" + servicePort.intValue());
			}
			LOG_RES.logger().debugString(() -> "discoverEndpoint: Endpoint list:\n" + endpointList);
			return endpointList;
		}
		return endpointList;
	}

	/**
	 * Splits the gateway endpoint into address and port, with the port defaulting to 80 when there
	 * is no second part, and also passes the unsplit endpoint to the payload. A non-numeric port
	 * makes Integer.parseInt throw.
	 */
	@Override
	protected ServiceRegistryPublishPayload constructServiceRegistryPublishPayload(GatewayAPI api, Endpoints endpoint)
			throws Exception {
		String basePath = endpoint.getGatewayEndpoint();
		String serviceRegistryDisplayName = getServiceRegistryDisplayName(api);
		String[] splitPort = splitHostnamePort(basePath);
		String address = splitPort[0];
		int port = 80;
		int portIndex = 1;
		if (splitPort.length >= 2) {
			port = Integer.parseInt(splitPort[portIndex]);
		}
		String id = constructServiceIdForEndpoint(serviceRegistryDisplayName, address, port);
		ServiceConsulPublishPayload serviceConsulPublishPayload = new ServiceConsulPublishPayload(id,
				serviceRegistryDisplayName, address, port, basePath);
		ServiceRegistryPublishPayload serviceRegistryPublishPayload = new ServiceRegistryPublishPayload();
		serviceRegistryPublishPayload.setServiceConsulPublishInfo(serviceConsulPublishPayload);
		return serviceRegistryPublishPayload;
	}

	@Override
	protected String getPublishPathParam(ServiceRegistryPublishPayload serviceRegistryPublishPayload) {
		// Publish uses no path parameter; an empty string, not null, is returned.
		return "";
	}
	
	@Override
	protected String getPayload(ServiceRegistryPublishPayload serviceRegistryPublishPayload)
			throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		// Only the Consul part of the wrapper is serialized as the request body.
		return mapper.writeValueAsString(serviceRegistryPublishPayload.getServiceConsulPublishInfo());
	}
	
	@Override
	protected String getUnpublishPathParam(ServiceRegistryPublishPayload payload) {
		if (payload == null || payload.getServiceConsulPublishInfo() == null) {
			return null;
		}
		
		// Unpublish is addressed by the service id; a null payload or missing Consul part returns
		// null above.
		return payload.getServiceConsulPublishInfo().getId();
	}

}
