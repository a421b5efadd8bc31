/*
 * Lists the attributes a scope condition can test, each with a display name.
 */
package com.zallador.apigateway.api.model.policy.scope;

/**
 * The API attributes a scope condition can test.
 */
public enum AttributeNames {
	/**
	 * The first six names are camel-case API and tag attributes; the last six are lower-case HTTP
	 * method names.
	 */
	API_NAME("apiName"), API_DESCRIPTION("apiDescription"), API_VERSION("apiVersion"), API_TAG("apiTag"), RESOURCE_OPERATION_TAG("resourceOperationTag"), METHOD_TAG("methodTag"), GET("get"), POST("post"), PUT("put"), DELETE("delete"), PATCH("patch"), HEAD("head");

	private final String displayName;

	AttributeNames(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}
}
