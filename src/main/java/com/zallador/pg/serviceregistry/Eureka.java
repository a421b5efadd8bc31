/*
 * Talks to a Eureka registry: it discovers endpoints by reading host and port pairs from the
 * registry's JSON reply, and builds, serializes and addresses the payloads used to publish and
 * unpublish gateway endpoints. It fills in hooks declared by AbstractServiceRegistry, and
 * discovery sends its request through the inherited validateAndSendRequest with the inherited
 * transportManager. During discovery, the transport of the queried endpoint decides whether each
 * instance's plain or secure port is reported.
 */
package com.zallador.pg.serviceregistry;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.Endpoints;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.EurekaPublishPayload;
import com.zallador.apigateway.api.model.publishApi.serviceRegistry.ServiceRegistryPublishPayload;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.rest.RestMessageContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the Eureka Service Registry
 *
 */
public class Eureka extends AbstractServiceRegistry {

	/**
	 * Returns one "host:port" string per instance that has a non-empty textual hostName and an
	 * enabled port. An empty response, or a missing application or instance node, gives an empty
	 * list, while malformed JSON makes readTree throw.
	 */
	@Override
	public List<String> discoverEndpoint(BaseEndpoint endpoint) throws Exception {
		RestMessageContext restMessageContext = new RestMessageContext();
		restMessageContext.setProperty("externalCallType", "SERVICE_REGISTRY_CALL");
		List<String> endpointList = new ArrayList<>();
		String response = validateAndSendRequest(restMessageContext, endpoint, transportManager);
		if (response != null && !response.isEmpty()) {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonNode rootNode = objectMapper.readTree(response);
			if (null == rootNode) {
				return endpointList;
			}
			JsonNode applicationNode = rootNode.get("application");
			if (null == applicationNode) {
				return endpointList;
			}
			JsonNode instanceNodes = applicationNode.get("instance");
			if (null == instanceNodes) {
				return endpointList;
			}
			// Entries of the instance node that are not objects have no hostName, so get returns
			// null and they are skipped below.
			Iterator<JsonNode> instanceNodeIter = instanceNodes.iterator();
			while (instanceNodeIter.hasNext()) {
				JsonNode instanceNode = instanceNodeIter.next();
				if (instanceNode == null) {
					continue;
				}
				JsonNode hostNameNode = instanceNode.get("hostName");
				if (hostNameNode == null || hostNameNode.textValue() == null || hostNameNode.textValue().isEmpty()) {
					continue;
				}
				String hostName = hostNameNode.textValue();
				JsonNode portNode = null;
				// Only a transport equal to HTTP, ignoring case, uses "port"; a null or any other
				// transport uses "securePort".
				if (endpoint.getTransport() != null && endpoint.getTransport().equalsIgnoreCase("HTTP")) {
					portNode = instanceNode.get("port");
				} else {
					portNode = instanceNode.get("securePort");
				}
				extractPortDataAndFormEndpoint(endpointList, hostName, portNode);
			}
			return endpointList;
		}
		return endpointList;
	}

	private void extractPortDataAndFormEndpoint(List<String> endpointList, String hostName, JsonNode portNode) {
		if (null == portNode) {
			return;
		}
		JsonNode portNodeEnabled = portNode.get("@enabled");
		if (portNodeEnabled == null || portNodeEnabled.textValue() == null || portNodeEnabled.textValue().isEmpty()) {
			return;
		}
		String enabled = portNodeEnabled.textValue();
		if (Boolean.parseBoolean(enabled)) {
			JsonNode portNodeValue = portNode.get("$");
			if (null == portNodeValue) {
				return;
			}
			endpointList.add(hostName + ":" + portNodeValue.intValue());
		}
	}

	/**
	 * Serializes only the Eureka part of the wrapper, so the body is the EurekaPublishPayload
	 * JSON.
	 */
	@Override
	protected String getPayload(ServiceRegistryPublishPayload serviceRegistryPublishPayload)
			throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();

		return mapper.writeValueAsString(serviceRegistryPublishPayload.getEurekaPublishPayload());
	}

	@Override
	protected String getPublishPathParam(ServiceRegistryPublishPayload serviceRegistryPublishPayload) {

		// Publishing is addressed by the application name alone, without the instance id.
		return serviceRegistryPublishPayload.getEurekaPublishPayload().getInstance().getApp();
	}
	
	@Override
	protected String getUnpublishPathParam(ServiceRegistryPublishPayload payload) {
		if (payload == null || payload.getEurekaPublishPayload() == null) {
			return null;
		}
		
		EurekaPublishPayload.Instance instance = payload.getEurekaPublishPayload().getInstance();
		
		// Addresses one instance as app/instanceId, e.g. "orders/abc"; a null payload or Eureka
		// part returns null above.
		return instance.getApp() + "/" + instance.getInstanceId();
	}

	/**
	 * Takes the first split part as the address and parses a second part, when present, as the
	 * port, else 80. For example, {"gw-host"} gives 80 and {"gw-host", "9072"} gives 9072, while a
	 * non-numeric port makes Integer.parseInt throw.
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
		EurekaPublishPayload eurekaPublishPayload = new EurekaPublishPayload(serviceRegistryDisplayName, address, port,
				id);
		ServiceRegistryPublishPayload serviceRegistryPublishPayload = new ServiceRegistryPublishPayload();
		serviceRegistryPublishPayload.setEurekaPublishPayload(eurekaPublishPayload);
		return serviceRegistryPublishPayload;
	}

}
