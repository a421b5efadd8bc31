package com.zallador.apigateway.api.model;

import java.util.List;
import java.util.Map;

/**
 * An API as the gateway holds it: its name, version and type, the API definition, its scopes and the
 * settings of its runtime.
 */
public class GatewayAPI implements GatewayEntity {

	private String id;
	private String apiName;
	private String apiVersion;
	private String apiDescription;
	private String type;
	private API apiDefinition;
	private List<String> apiTags;
	private List<Scope> scopes;
	private Map<String, String> k8sIdentifiers;
	private MockService mockService;
	private boolean tracingEnabled;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getApiDescription() {
		return apiDescription;
	}

	public void setApiDescription(String apiDescription) {
		this.apiDescription = apiDescription;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public API getApiDefinition() {
		return apiDefinition;
	}

	public void setApiDefinition(API apiDefinition) {
		this.apiDefinition = apiDefinition;
	}

	public List<String> getApiTags() {
		return apiTags;
	}

	public void setApiTags(List<String> apiTags) {
		this.apiTags = apiTags;
	}

	public List<Scope> getScopes() {
		return scopes;
	}

	public void setScopes(List<Scope> scopes) {
		this.scopes = scopes;
	}

	public Map<String, String> getK8sIdentifiers() {
		return k8sIdentifiers;
	}

	public void setK8sIdentifiers(Map<String, String> k8sIdentifiers) {
		this.k8sIdentifiers = k8sIdentifiers;
	}

	public MockService getMockService() {
		return mockService;
	}

	public void setMockService(MockService mockService) {
		this.mockService = mockService;
	}

	public boolean isTracingEnabled() {
		return tracingEnabled;
	}

	public void setTracingEnabled(boolean tracingEnabled) {
		this.tracingEnabled = tracingEnabled;
	}

	@Override
	public String getEntityId() {
		return id;
	}

	/**
	 * True when the API is a REST API.
	 */
	public boolean isRestAPI() {
		return "REST".equalsIgnoreCase(type);
	}

	/**
	 * Returns a copy of this API without its API definition, for answers that only describe the API.
	 */
	public GatewayAPI skipAttribute() {
		GatewayAPI copy = new GatewayAPI();
		copy.id = id;
		copy.apiName = apiName;
		copy.apiVersion = apiVersion;
		copy.apiDescription = apiDescription;
		copy.type = type;
		copy.apiTags = apiTags;
		copy.scopes = scopes;
		copy.k8sIdentifiers = k8sIdentifiers;
		copy.mockService = mockService;
		copy.tracingEnabled = tracingEnabled;
		return copy;
	}

	/**
	 * Whether calls to the API are answered by mock responses instead of the native service.
	 */
	public static class MockService {

		private boolean enableMock;

		public boolean getEnableMock() {
			return enableMock;
		}

		public void setEnableMock(boolean enableMock) {
			this.enableMock = enableMock;
		}
	}
}
